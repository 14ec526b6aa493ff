/** Stand-in for Jira's ReadOnlyCFType, the read-only text custom field type (API type; the plug-ins only test for it with instanceof; the host subclasses it). */
package com.atlassian.jira.issue.customfields.impl;

public abstract class ReadOnlyCFType extends GenericTextCFType {
}
