/** Stand-in for Jira's RenderableField (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.renderer;

public interface RenderableField {
    String getId();
}
