/** Stand-in for Atlassian Scheduler's JobRunner (API type; only the members the plug-ins call). */
package com.atlassian.scheduler;

public interface JobRunner
{
    JobRunnerResponse runJob(JobRunnerRequest request);
}
