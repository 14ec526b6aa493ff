/** Stand-in for Jira's Query (API type; only the members the plug-ins call). */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

/** A search query: its where clause. */
public interface Query
{
    /** The where clause, or null for a query of all issues. */
    Clause getWhereClause();

    /** The query as JQL text. */
    String getQueryString();
}
