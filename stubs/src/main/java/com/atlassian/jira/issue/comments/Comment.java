/** Stand-in for Jira's Comment (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Comment {
    Long getId();

    Issue getIssue();

    String getBody();

    ApplicationUser getAuthorApplicationUser();

    ApplicationUser getUpdateAuthorApplicationUser();

    Date getCreated();

    Date getUpdated();

    String getGroupLevel();

    Long getRoleLevel();
}
