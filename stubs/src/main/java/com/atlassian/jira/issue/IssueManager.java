/** Stand-in for Jira's IssueManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue;

import org.ofbiz.core.entity.GenericEntityException;

import java.util.Collection;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueByCurrentKey(String key);

    MutableIssue getIssueByKeyIgnoreCase(String key);

    Collection<Long> getIssueIdsForProject(Long projectId) throws GenericEntityException;
}
