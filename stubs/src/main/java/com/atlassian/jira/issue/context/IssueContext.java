/** Stand-in for Jira's IssueContext (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.context;

public interface IssueContext {
}
