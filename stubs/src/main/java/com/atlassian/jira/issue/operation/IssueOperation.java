package com.atlassian.jira.issue.operation;

/** Stand-in for Jira's IssueOperation (API type; only the members the plug-ins call). */
public interface IssueOperation {
}
