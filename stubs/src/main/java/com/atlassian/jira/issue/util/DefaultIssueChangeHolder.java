/** Stand-in for Jira's DefaultIssueChangeHolder (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.util;

public class DefaultIssueChangeHolder implements IssueChangeHolder {
    public DefaultIssueChangeHolder() {
    }
}
