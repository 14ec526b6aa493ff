/** Stand-in for Jira's FieldLayoutItem (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
