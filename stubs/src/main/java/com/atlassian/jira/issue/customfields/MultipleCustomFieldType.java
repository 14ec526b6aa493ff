/** Stand-in for Jira's MultipleCustomFieldType, a type whose values are options (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields;

public interface MultipleCustomFieldType<T, S> extends CustomFieldType<T, S> {
}
