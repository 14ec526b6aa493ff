/** Stand-in for Jira's IssueWorkflowManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;

public interface IssueWorkflowManager
{
    /** The transitions {@code user} can take on {@code issue} from its current status. */
    Collection<ActionDescriptor> getAvailableActions(Issue issue, TransitionOptions transitionOptions, ApplicationUser user);
}
