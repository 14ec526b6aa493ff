package com.atlassian.jira.issue.search;

/** Stand-in for Jira's SearchContextImpl (API type; only the members the plug-ins call). */
public class SearchContextImpl {
    /** An empty context: every project and issue type. */
    public SearchContextImpl() {
    }
}
