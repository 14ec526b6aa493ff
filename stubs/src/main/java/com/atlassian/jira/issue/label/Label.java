package com.atlassian.jira.issue.label;

/** Stand-in for Jira's Label (API type; only the members the plug-ins call). */
public interface Label {
    String getLabel();
}
