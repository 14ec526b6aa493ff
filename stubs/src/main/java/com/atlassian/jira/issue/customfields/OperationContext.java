/** Stand-in for Jira's OperationContext (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.operation.IssueOperation;

import java.util.Map;

public interface OperationContext {
    Map<String, Object> getFieldValuesHolder();

    IssueOperation getIssueOperation();
}
