/** Stand-in for Jira's JiraServiceContext (API type, only the members the plug-ins call). */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {
    ApplicationUser getLoggedInUser();
}
