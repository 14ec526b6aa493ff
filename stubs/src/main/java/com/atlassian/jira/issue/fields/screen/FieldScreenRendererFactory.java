/** Stand-in for Jira's FieldScreenRendererFactory (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;

public interface FieldScreenRendererFactory {
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation);
}
