/** Stand-in for Jira's UserUtil (API type, only the members the plug-ins call). */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;

public interface UserUtil {
    Collection<User> getUsers();
}
