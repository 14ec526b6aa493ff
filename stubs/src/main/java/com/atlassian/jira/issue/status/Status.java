/** Stand-in for Jira's Status (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.status;

public interface Status {
    String getId();

    String getName();
}
