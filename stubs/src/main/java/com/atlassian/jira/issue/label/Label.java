/** Stand-in for Jira's Label (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.label;

public interface Label {
    String getLabel();
}
