/** Stand-in for Jira's CustomField (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.RenderableField;
import com.atlassian.jira.issue.search.SearchContextImpl;
import com.atlassian.jira.issue.util.IssueChangeHolder;

public interface CustomField extends NavigableField, OrderableField<Object>, RenderableField {
    @Override
    String getId();

    Long getIdAsLong();

    String getUntranslatedName();

    /** Raw type: callers pass plain objects to its conversion methods. */
    CustomFieldType getCustomFieldType();

    Object getValue(Issue issue);

    FieldConfig getRelevantConfig(Issue issue);

    FieldConfig getRelevantConfig(IssueContext issueContext);

    /** The configuration for a search context (the method name is spelled so in Jira). */
    FieldConfig getReleventConfig(SearchContextImpl searchContext);

    /** Stores the new value of the modified value for the issue. */
    void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue, IssueChangeHolder issueChangeHolder);
}
