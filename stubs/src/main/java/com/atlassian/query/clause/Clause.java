/** Stand-in for Jira's Clause (API type; only the members the plug-ins call). */
package com.atlassian.query.clause;

import java.util.List;

/** A clause of a query; its {@code toString()} is its JQL text. */
public interface Clause
{
    /** The name of the clause: the field of a terminal clause, else {@code AND} or {@code NOT}. */
    String getName();

    /** The sub-clauses; empty for a terminal clause. */
    List<Clause> getClauses();
}
