/** Stand-in for Atlassian Scheduler's JobConfig (API type; only the members the plug-ins call). */
package com.atlassian.scheduler.config;

/** Immutable description of a job: its runner, schedule and run mode; each {@code with...} returns a copy. */
public final class JobConfig
{
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;
    private final RunMode runMode;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode)
    {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
        this.runMode = runMode;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey)
    {
        return new JobConfig(jobRunnerKey, null, RunMode.RUN_ONCE_PER_CLUSTER);
    }

    public JobConfig withSchedule(Schedule schedule)
    {
        return new JobConfig(jobRunnerKey, schedule, runMode);
    }

    public JobConfig withRunMode(RunMode runMode)
    {
        return new JobConfig(jobRunnerKey, schedule, runMode);
    }

    public JobRunnerKey getJobRunnerKey()
    {
        return jobRunnerKey;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    @Override
    public String toString()
    {
        return "JobConfig[jobRunnerKey=" + jobRunnerKey + ", schedule=" + schedule + ", runMode=" + runMode + "]";
    }
}
