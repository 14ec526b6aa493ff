/** Stand-in for Jira's WorklogManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface WorklogManager {
    Worklog getById(Long id);

    List<Worklog> getByIssue(Issue issue);
}
