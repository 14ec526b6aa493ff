/** Stand-in for Jira's SearchException (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
