/** Stand-in for Jira's ErrorCollection (API type; only the members the plug-ins call). */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ErrorCollection
{
    /** Why an operation failed. */
    enum Reason
    {
        NOT_FOUND,
        VALIDATION_FAILED
    }

    /** Errors of single fields: field name to message. */
    Map<String, String> getErrors();

    /** Errors not tied to a field. */
    Collection<String> getErrorMessages();

    Set<Reason> getReasons();
}
