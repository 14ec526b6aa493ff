/** Stand-in for Jira's OrderableField (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import webwork.action.Action;

public interface OrderableField<V> extends Field {
    String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue);
}
