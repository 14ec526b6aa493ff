/** Stand-in for Jira's IssueLink (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.link;

public interface IssueLink {
}
