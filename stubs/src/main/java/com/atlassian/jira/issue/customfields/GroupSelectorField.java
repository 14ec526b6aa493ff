package com.atlassian.jira.issue.customfields;

/** Stand-in for Jira's GroupSelectorField, marks a custom field type that selects groups (API type; only the members the plug-ins call). */
public interface GroupSelectorField {
}
