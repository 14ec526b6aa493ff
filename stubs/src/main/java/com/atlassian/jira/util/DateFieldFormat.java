/** Stand-in for Jira's DateFieldFormat (API type; only the members the plug-ins call). */
package com.atlassian.jira.util;

public interface DateFieldFormat
{
}
