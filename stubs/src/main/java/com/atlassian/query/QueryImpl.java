/** Stand-in for Jira's QueryImpl (API type; only the members the plug-ins call). */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class QueryImpl implements Query
{
    private final Clause whereClause;

    public QueryImpl(Clause whereClause)
    {
        this.whereClause = whereClause;
    }

    @Override
    public Clause getWhereClause()
    {
        return whereClause;
    }

    @Override
    public String getQueryString()
    {
        return whereClause == null ? "" : whereClause.toString();
    }
}
