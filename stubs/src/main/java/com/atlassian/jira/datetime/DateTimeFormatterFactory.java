/** Stand-in for Jira's DateTimeFormatterFactory (API type; only the members the plug-ins call). */
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory
{
    /** A formatter for the logged-in user's zone and locale. */
    DateTimeFormatter formatter();
}
