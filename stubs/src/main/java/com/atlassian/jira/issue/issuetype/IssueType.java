package com.atlassian.jira.issue.issuetype;

/** Stand-in for Jira's IssueType (API type; only the members the plug-ins call). */
public interface IssueType {
    String getId();

    String getName();

    boolean isSubTask();
}
