/** Stand-in for Jira's SearchContextImpl (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.search;

public class SearchContextImpl {
    /** An empty context: every project and issue type. */
    public SearchContextImpl() {
    }
}
