/** Stand-in for Jira's AbstractMultiCFType, the base of custom field types holding several values (API type; the plug-ins only test for it with instanceof; the host subclasses it). */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.Collection;

public abstract class AbstractMultiCFType<S> implements CustomFieldType<Collection<S>, S> {
}
