package com.atlassian.jira.sharing;

/** Stand-in for Jira's SharedEntity (common supertype of dashboards and filters) (API type, only the members the plug-ins call). */
public interface SharedEntity {
    Long getId();

    String getName();
}
