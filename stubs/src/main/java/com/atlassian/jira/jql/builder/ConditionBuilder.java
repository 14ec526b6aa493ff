/** Stand-in for Jira's ConditionBuilder (API type; only the members the plug-ins call). */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.TerminalClause;

/** Completes a condition on one field. */
public final class ConditionBuilder
{
    private final JqlClauseBuilder clauseBuilder;
    private final String fieldName;

    ConditionBuilder(JqlClauseBuilder clauseBuilder, String fieldName)
    {
        this.clauseBuilder = clauseBuilder;
        this.fieldName = fieldName;
    }

    /** The field contains the text {@code value} (JQL {@code ~}). */
    public JqlClauseBuilder like(String value)
    {
        return clauseBuilder.addClause(new TerminalClause(fieldName, "~", value));
    }
}
