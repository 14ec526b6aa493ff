/** Stand-in for Jira's DateCFType, the date custom field type (API type; the plug-ins only test for it with instanceof; the host subclasses it). */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.Date;

public abstract class DateCFType implements CustomFieldType<Date, Date> {
}
