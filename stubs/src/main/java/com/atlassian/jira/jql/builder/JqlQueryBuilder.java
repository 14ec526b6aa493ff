/** Stand-in for Jira's JqlQueryBuilder (API type; only the members the plug-ins call). */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

/** Builds a {@link Query}: {@code newBuilder().where()...buildQuery()}. */
public final class JqlQueryBuilder
{
    private final JqlClauseBuilder clauseBuilder = new JqlClauseBuilder();

    private JqlQueryBuilder()
    {
    }

    public static JqlQueryBuilder newBuilder()
    {
        return new JqlQueryBuilder();
    }

    /** The builder of the query's where clause. */
    public JqlClauseBuilder where()
    {
        return clauseBuilder;
    }

    /** The query of the clauses built so far. */
    public Query buildQuery()
    {
        return new QueryImpl(clauseBuilder.buildClause());
    }
}
