/** Stand-in for Jira's FieldConfig (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.config;

public interface FieldConfig {
}
