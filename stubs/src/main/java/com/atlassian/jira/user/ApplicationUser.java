/** Stand-in for Jira's ApplicationUser; extends the crowd User so that one user type serves both API generations (API type, only the members the plug-ins call). */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser extends User {
    String getKey();

    String getUsername();
}
