package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/** Stand-in for Jira's FieldScreenRenderTab (API type; only the members the plug-ins call). */
public interface FieldScreenRenderTab {
    List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItems();
}
