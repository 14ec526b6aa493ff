/** Stand-in for Atlassian Scheduler's JobRunnerResponse (API type; only the members the plug-ins call). */
package com.atlassian.scheduler;

/** Outcome of one run of a {@link JobRunner}. */
public final class JobRunnerResponse
{
    /** How a run ended. */
    public enum Status { SUCCESS, FAILED }

    private final Status status;
    private final String message;

    private JobRunnerResponse(Status status, String message)
    {
        this.status = status;
        this.message = message;
    }

    public static JobRunnerResponse success(String message)
    {
        return new JobRunnerResponse(Status.SUCCESS, message);
    }

    public static JobRunnerResponse failed(Throwable cause)
    {
        return new JobRunnerResponse(Status.FAILED, cause == null ? null : cause.toString());
    }

    public Status getRunOutcome()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }
}
