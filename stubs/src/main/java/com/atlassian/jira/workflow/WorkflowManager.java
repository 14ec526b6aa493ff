/** Stand-in for Jira's WorkflowManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

public interface WorkflowManager
{
    /** The id of the status that transition {@code actionId} leads {@code issue} to, or null. */
    String getNextStatusIdForAction(Issue issue, int actionId);
}
