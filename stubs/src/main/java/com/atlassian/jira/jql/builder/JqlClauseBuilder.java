/** Stand-in for Jira's JqlClauseBuilder (API type; only the members the plug-ins call). */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;

/** Builds the where clause of a query, one condition after another. */
public final class JqlClauseBuilder
{
    private final List<Clause> clauses = new ArrayList<>();
    private boolean negateNext;

    JqlClauseBuilder()
    {
    }

    /** Negates the next condition. */
    public JqlClauseBuilder not()
    {
        negateNext = !negateNext;
        return this;
    }

    /** Joins the next condition to the ones before; all conditions must hold. */
    public JqlClauseBuilder and()
    {
        return this;
    }

    /** Adds the condition "the issue is a sub-task". */
    public JqlClauseBuilder issueTypeIsSubtask()
    {
        return addClause(new TerminalClause("issuetype", "in", "subTaskIssueTypes()"));
    }

    /** Starts a condition on the custom field of that id. */
    public ConditionBuilder customField(Long customFieldId)
    {
        return new ConditionBuilder(this, "cf[" + customFieldId + "]");
    }

    JqlClauseBuilder addClause(Clause clause)
    {
        clauses.add(negateNext ? new NotClause(clause) : clause);
        negateNext = false;
        return this;
    }

    /** The where clause built so far: null, one clause or their AND. */
    Clause buildClause()
    {
        if (clauses.isEmpty())
            return null;
        if (clauses.size() == 1)
            return clauses.get(0);
        return new AndClause(clauses);
    }
}
