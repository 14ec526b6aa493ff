/** Stand-in for Jira's IssueType (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

    boolean isSubTask();
}
