/** Stand-in for Jira's UserCFType, the single user picker custom field type (API type; the plug-ins only test for it with instanceof; the host subclasses it). */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.user.ApplicationUser;

public abstract class UserCFType implements CustomFieldType<ApplicationUser, ApplicationUser> {
}
