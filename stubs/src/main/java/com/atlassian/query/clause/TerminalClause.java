/** Stand-in for Jira's TerminalClause (API type; only the members the plug-ins call). */
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

/** A condition on one field. */
public class TerminalClause implements Clause
{
    private final String name;
    private final String operator;
    private final String operand;

    /**
     * @param name     the field, e.g. {@code issuetype} or {@code cf[10005]}
     * @param operator the JQL operator, e.g. {@code =}, {@code ~}, {@code in}
     * @param operand  the value, e.g. {@code subTaskIssueTypes()} (a function) or a text
     */
    public TerminalClause(String name, String operator, String operand)
    {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getOperator()
    {
        return operator;
    }

    public String getOperand()
    {
        return operand;
    }

    @Override
    public List<Clause> getClauses()
    {
        return Collections.emptyList();
    }

    @Override
    public String toString()
    {
        final boolean function = operand != null && operand.endsWith("()");
        return name + " " + operator + " "
                + (function ? operand : "\"" + String.valueOf(operand).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }
}
