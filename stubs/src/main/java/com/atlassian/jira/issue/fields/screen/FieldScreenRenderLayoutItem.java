/** Stand-in for Jira's FieldScreenRenderLayoutItem (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldScreenRenderLayoutItem {
    OrderableField<?> getOrderableField();

    boolean isShow(Issue issue);
}
