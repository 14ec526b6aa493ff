package com.atlassian.jira.issue.fields.config;

/** Stand-in for Jira's FieldConfig (API type; only the members the plug-ins call). */
public interface FieldConfig {
}
