/** Stand-in for Jira's JiraServiceContextImpl (API type, only the members the plug-ins call). */
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {
    private final User user;

    public JiraServiceContextImpl(User user) {
        this.user = user;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return (ApplicationUser) user;
    }
}
