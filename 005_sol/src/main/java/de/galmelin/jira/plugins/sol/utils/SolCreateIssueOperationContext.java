/*
 * Supplies an issue-create operation context whose field values holder is null, for Jira calls
 * that need an OperationContext but no submitted values.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.operation.IssueOperations;

import java.util.Map;

public class SolCreateIssueOperationContext implements OperationContext {

    @Override
    public Map<String, Object> getFieldValuesHolder() {
        return null;
    }

    @Override
    public IssueOperation getIssueOperation() {
        return IssueOperations.CREATE_ISSUE_OPERATION;
    }
}
