package com.atlassian.jira.issue.resolution;

/** Stand-in for Jira's Resolution (API type; only the members the plug-ins call). */
public interface Resolution {
    String getId();

    String getName();
}
