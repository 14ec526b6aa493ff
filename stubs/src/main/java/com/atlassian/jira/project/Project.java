/** Stand-in for Jira's Project (API type; only the members the plug-ins call). */
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface Project
{
    Long getId();

    String getKey();

    String getName();

    Collection<IssueType> getIssueTypes();

    Collection<ProjectComponent> getProjectComponents();
}
