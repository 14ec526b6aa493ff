package com.atlassian.jira.issue.fields.renderer;

/** Stand-in for Jira's RenderableField (API type; only the members the plug-ins call). */
public interface RenderableField {
    String getId();
}
