/** Stand-in for Jira's FieldTypeInfoContext (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.OperationContext;
import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldTypeInfoContext {
    OrderableField<?> getOderableField();

    Issue getIssue();

    IssueContext getIssueContext();

    OperationContext getOperationContext();
}
