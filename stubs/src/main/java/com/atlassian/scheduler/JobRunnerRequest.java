/** Stand-in for Atlassian Scheduler's JobRunnerRequest (API type; only the members the plug-ins call). */
package com.atlassian.scheduler;

public interface JobRunnerRequest
{
}
