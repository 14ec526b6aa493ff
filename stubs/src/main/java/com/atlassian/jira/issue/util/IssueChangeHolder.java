/** Stand-in for Jira's IssueChangeHolder (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.util;

public interface IssueChangeHolder {
}
