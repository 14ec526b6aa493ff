/** Stand-in for Jira's JiraHome (API type; only the members the plug-ins call). */
package com.atlassian.jira.config.util;

public interface JiraHome
{
    /** The absolute path of Jira's home directory. */
    String getHomePath();
}
