package com.atlassian.jira.issue.context;

/** Stand-in for Jira's IssueContext (API type; only the members the plug-ins call). */
public interface IssueContext {
    Long getProjectId();

    String getIssueTypeId();
}
