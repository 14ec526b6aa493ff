/** Stand-in for Jira's IssueOperation (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.operation;

public interface IssueOperation {
}
