/** Stand-in for Jira's NotClause (API type; only the members the plug-ins call). */
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

/** The negation of a clause. */
public class NotClause implements Clause
{
    private final Clause subClause;

    public NotClause(Clause subClause)
    {
        this.subClause = subClause;
    }

    @Override
    public String getName()
    {
        return "NOT";
    }

    @Override
    public List<Clause> getClauses()
    {
        return Collections.singletonList(subClause);
    }

    @Override
    public String toString()
    {
        return "NOT " + (subClause instanceof TerminalClause ? subClause.toString() : "(" + subClause + ")");
    }
}
