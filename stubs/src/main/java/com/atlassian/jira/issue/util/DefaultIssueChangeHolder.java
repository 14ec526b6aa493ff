package com.atlassian.jira.issue.util;

/** Stand-in for Jira's DefaultIssueChangeHolder (API type; only the members the plug-ins call). */
public class DefaultIssueChangeHolder implements IssueChangeHolder {
    public DefaultIssueChangeHolder() {
    }
}
