package com.atlassian.jira.issue.util;

/** Stand-in for Jira's IssueChangeHolder (API type; only the members the plug-ins call). */
public interface IssueChangeHolder {
}
