/** Stand-in for Jira's SharedEntitySearchResult (API type, only the members the plug-ins call). */
package com.atlassian.jira.sharing.search;

import java.util.List;

public class SharedEntitySearchResult<T> {
    private final List<T> results;

    public SharedEntitySearchResult(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }
}
