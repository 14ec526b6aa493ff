/** Stand-in for Jira's CascadingSelectCFType, the cascading select custom field type; its value maps the parent level (key null) and the child level (key "1") to their options (API type; the plug-ins only test for it with instanceof; the host subclasses it). */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Map;

public abstract class CascadingSelectCFType implements CustomFieldType<Map<String, Option>, Option> {
}
