package com.atlassian.jira.issue.link;

/** Stand-in for Jira's IssueLink (API type; only the members the plug-ins call). */
public interface IssueLink {
}
