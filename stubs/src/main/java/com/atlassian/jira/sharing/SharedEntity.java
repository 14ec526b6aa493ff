/** Stand-in for Jira's SharedEntity (common supertype of dashboards and filters) (API type, only the members the plug-ins call). */
package com.atlassian.jira.sharing;

public interface SharedEntity {
    Long getId();

    String getName();
}
