/** Stand-in for Jira's I18nHelper (API type; only the members the plug-ins call). */
package com.atlassian.jira.util;

public interface I18nHelper
{
    String getText(String key);

    /** The text of {@code key} with its {0}, {1}... placeholders replaced by {@code parameters}. */
    String getText(String key, Object... parameters);
}
