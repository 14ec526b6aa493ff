package com.atlassian.jira.bc.issue.worklog;

/** Stand-in for Jira's WorklogService (API type; only the members the plug-ins call). */
public interface WorklogService {
}
