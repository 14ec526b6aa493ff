/** Stand-in for Atlassian Scheduler's SchedulerServiceException (API type; only the members the plug-ins call). */
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SchedulerServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
