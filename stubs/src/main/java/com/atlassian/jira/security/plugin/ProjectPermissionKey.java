/** Stand-in for Jira's ProjectPermissionKey (API type; only the members the plug-ins call). */
package com.atlassian.jira.security.plugin;

import java.util.Objects;

public final class ProjectPermissionKey
{
    private final String key;

    public ProjectPermissionKey(String key)
    {
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ProjectPermissionKey && ((ProjectPermissionKey) o).key.equals(key);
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
