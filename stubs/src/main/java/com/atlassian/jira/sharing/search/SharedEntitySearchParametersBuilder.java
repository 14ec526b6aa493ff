/** Stand-in for Jira's SharedEntitySearchParametersBuilder (API type, only the members the plug-ins call). */
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public class SharedEntitySearchParametersBuilder {
    private String name;
    private String description;
    private String userName;
    private SharedEntityColumn sortColumn;
    private boolean ascending = true;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public SharedEntitySearchParametersBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public SharedEntitySearchParametersBuilder setSortColumn(SharedEntityColumn column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        final String n = name, d = description, u = userName;
        final SharedEntityColumn c = sortColumn;
        final boolean a = ascending;
        return new SharedEntitySearchParameters() {
            public String getName() { return n; }
            public String getDescription() { return d; }
            public String getUserName() { return u; }
            public SharedEntityColumn getSortColumn() { return c; }
            public boolean isAscendingSort() { return a; }
        };
    }
}
