/** Stand-in for Jira's WorklogService (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.issue.worklog;

public interface WorklogService {
}
