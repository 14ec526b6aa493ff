/** Stand-in for Jira's ProjectRole (API type; only the members the plug-ins call). */
package com.atlassian.jira.security.roles;

public interface ProjectRole
{
    Long getId();

    String getName();
}
