/** Stand-in for Jira's Resolution (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.resolution;

public interface Resolution {
    String getId();

    String getName();
}
