/** Stand-in for Jira's JiraDurationUtils (API type; only the members the plug-ins call). */
package com.atlassian.jira.util;

public interface JiraDurationUtils
{
}
