/** Stand-in for Jira's Version (API type; only the members the plug-ins call). */
package com.atlassian.jira.project.version;

public interface Version
{
    Long getId();

    String getName();
}
