/** Stand-in for Jira's FieldScreenRenderTab (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenRenderTab {
    List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItems();
}
