/** Stand-in for Atlassian Scheduler's Schedule (API type; only the members the plug-ins call). */
package com.atlassian.scheduler.config;

import java.util.Objects;

/** When a job runs: a cron expression (Quartz syntax). */
public final class Schedule
{
    private final String cronExpression;

    private Schedule(String cronExpression)
    {
        this.cronExpression = Objects.requireNonNull(cronExpression, "cronExpression");
    }

    public static Schedule forCronExpression(String cronExpression)
    {
        return new Schedule(cronExpression);
    }

    public String getCronExpression()
    {
        return cronExpression;
    }

    @Override
    public String toString()
    {
        return "Schedule[cron=" + cronExpression + "]";
    }
}
