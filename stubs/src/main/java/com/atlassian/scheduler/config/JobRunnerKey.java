/** Stand-in for Atlassian Scheduler's JobRunnerKey (API type; only the members the plug-ins call). */
package com.atlassian.scheduler.config;

import java.util.Objects;

/** Identifies a registered job runner. */
public final class JobRunnerKey
{
    private final String key;

    private JobRunnerKey(String key)
    {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static JobRunnerKey of(String key)
    {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof JobRunnerKey && ((JobRunnerKey) o).key.equals(key);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
