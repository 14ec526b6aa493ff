/** Stand-in for Jira's UserManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager
{
    /** @return the user, or null when there is none with that name */
    ApplicationUser getUserByName(String userName);

    /** @return the user, or null when there is none with that key */
    ApplicationUser getUserByKey(String userKey);

    /** The user of that key; for an unknown key a user of that key, name and display name, never null (null for a null key). */
    ApplicationUser getUserByKeyEvenWhenUnknown(String userKey);
}
