/** Stand-in for Jira's Worklog (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public interface Worklog {
    Long getId();

    Issue getIssue();

    String getAuthorKey();

    String getUpdateAuthorKey();

    String getComment();

    Date getCreated();

    Date getUpdated();

    Date getStartDate();

    Long getTimeSpent();
}
