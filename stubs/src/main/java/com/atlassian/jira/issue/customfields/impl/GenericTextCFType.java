/** Stand-in for Jira's GenericTextCFType, the text custom field type (API type; the plug-ins only test for it with instanceof; the host subclasses it). */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public abstract class GenericTextCFType implements CustomFieldType<String, String> {
}
