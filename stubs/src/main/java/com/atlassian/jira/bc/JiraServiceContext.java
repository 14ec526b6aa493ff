package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for Jira's JiraServiceContext (API type, only the members the plug-ins call). */
public interface JiraServiceContext {
    ApplicationUser getLoggedInUser();
}
