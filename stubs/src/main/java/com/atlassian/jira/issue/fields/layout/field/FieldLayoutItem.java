package com.atlassian.jira.issue.fields.layout.field;

/** Stand-in for Jira's FieldLayoutItem (API type; only the members the plug-ins call). */
public interface FieldLayoutItem {
}
