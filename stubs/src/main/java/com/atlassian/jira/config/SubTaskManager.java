/** Stand-in for Jira's SubTaskManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.config;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface SubTaskManager
{
    /** Links {@code subTask} to {@code parentIssue} as its sub-task. */
    void createSubTaskIssueLink(Issue parentIssue, Issue subTask, ApplicationUser user) throws CreateException;
}
