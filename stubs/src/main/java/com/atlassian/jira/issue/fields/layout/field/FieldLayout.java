package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

/** Stand-in for Jira's FieldLayout (API type; only the members the plug-ins call). */
public interface FieldLayout {
    FieldLayoutItem getFieldLayoutItem(OrderableField orderableField);
}
