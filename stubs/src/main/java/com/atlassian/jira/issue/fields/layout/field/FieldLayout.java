/** Stand-in for Jira's FieldLayout (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayout {
    FieldLayoutItem getFieldLayoutItem(OrderableField orderableField);
}
