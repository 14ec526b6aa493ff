/** Stand-in for Jira's AndClause (API type; only the members the plug-ins call). */
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Clauses that must all hold. */
public class AndClause implements Clause
{
    private final List<Clause> clauses;

    public AndClause(List<Clause> clauses)
    {
        this.clauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    @Override
    public String getName()
    {
        return "AND";
    }

    @Override
    public List<Clause> getClauses()
    {
        return clauses;
    }

    @Override
    public String toString()
    {
        final StringBuilder jql = new StringBuilder();
        for (Clause clause : clauses)
        {
            if (jql.length() > 0)
                jql.append(" AND ");
            jql.append(clause instanceof AndClause ? "(" + clause + ")" : clause.toString());
        }
        return jql.toString();
    }
}
