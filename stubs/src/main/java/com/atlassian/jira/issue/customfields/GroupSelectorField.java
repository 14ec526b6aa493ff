/** Stand-in for Jira's GroupSelectorField, marks a custom field type that selects groups (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields;

public interface GroupSelectorField {
}
