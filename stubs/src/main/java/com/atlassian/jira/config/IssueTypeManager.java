/** Stand-in for Jira's IssueTypeManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface IssueTypeManager
{
    IssueType getIssueType(String id);

    Collection<IssueType> getIssueTypes();
}
