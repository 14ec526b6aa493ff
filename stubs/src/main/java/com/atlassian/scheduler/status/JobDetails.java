/** Stand-in for Atlassian Scheduler's JobDetails (API type; only the members the plug-ins call). */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;

import java.util.Date;

public interface JobDetails
{
    JobId getJobId();

    /** @return when the job runs next, or null when it will not run again */
    Date getNextRunTime();
}
