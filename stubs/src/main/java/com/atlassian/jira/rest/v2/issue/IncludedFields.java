/** Stand-in for Jira's IncludedFields (API type; only the members the plug-ins call). */
package com.atlassian.jira.rest.v2.issue;

import java.util.List;

public final class IncludedFields
{
    private IncludedFields()
    {
    }

    /** All fields, apart from those {@code fields} excludes ({@code -name}); the stand-in's bean builder includes all. */
    public static IncludedFields includeAllByDefault(List<String> fields)
    {
        return new IncludedFields();
    }
}
