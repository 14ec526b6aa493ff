/** Stand-in for Jira's Priority (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.priority;

public interface Priority {
    String getId();

    String getName();
}
