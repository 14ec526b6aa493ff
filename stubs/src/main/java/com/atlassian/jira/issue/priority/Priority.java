package com.atlassian.jira.issue.priority;

/** Stand-in for Jira's Priority (API type; only the members the plug-ins call). */
public interface Priority {
    String getId();

    String getName();
}
