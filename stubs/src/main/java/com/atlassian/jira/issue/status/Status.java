package com.atlassian.jira.issue.status;

/** Stand-in for Jira's Status (API type; only the members the plug-ins call). */
public interface Status {
    String getId();

    String getName();
}
