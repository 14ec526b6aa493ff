/** Stand-in for Jira's JiraAuthenticationContext (API type, only the members the plug-ins call). */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    void setLoggedInUser(ApplicationUser user);

    void clearLoggedInUser();

    I18nHelper getI18nHelper();
}
