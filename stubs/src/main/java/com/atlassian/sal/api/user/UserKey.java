/** Stand-in for SAL's UserKey (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.user;

import java.util.Objects;

/** The key of a user: the same text as the Jira user's key ({@code toString()}). */
public final class UserKey
{
    private final String userKey;

    public UserKey(String userKey)
    {
        this.userKey = Objects.requireNonNull(userKey, "userKey");
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof UserKey && ((UserKey) o).userKey.equals(userKey);
    }

    @Override
    public int hashCode()
    {
        return userKey.hashCode();
    }

    @Override
    public String toString()
    {
        return userKey;
    }
}
