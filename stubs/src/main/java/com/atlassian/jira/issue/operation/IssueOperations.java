/** Stand-in for Jira's IssueOperations (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.operation;

public final class IssueOperations {
    public static final IssueOperation CREATE_ISSUE_OPERATION = new IssueOperation() {
    };

    private IssueOperations() {
    }
}
