/** Stand-in for Jira's IncludedFields (API type; only the members the plug-ins call). */
package com.atlassian.jira.rest.v2.issue;

import java.util.Collections;
import java.util.List;

public final class IncludedFields
{
    private final List<String> fields;

    private IncludedFields(List<String> fields)
    {
        this.fields = fields == null ? Collections.<String>emptyList() : fields;
    }

    /** All fields, apart from those {@code fields} excludes ({@code -name}); null excludes none. */
    public static IncludedFields includeAllByDefault(List<String> fields)
    {
        return new IncludedFields(fields);
    }

    @Override
    public String toString()
    {
        return "IncludedFields[all by default, " + fields + "]";
    }
}
