/** Stand-in for Jira's MutableIssue (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface MutableIssue extends Issue {
    void setSummary(String summary);

    void setDescription(String description);

    void setEnvironment(String environment);

    void setProjectObject(Project project);

    void setIssueType(IssueType issueType);

    void setStatus(Status status);

    void setPriority(Priority priority);

    void setResolution(Resolution resolution);

    void setAssignee(ApplicationUser assignee);

    void setReporter(ApplicationUser reporter);

    void setCreated(Timestamp created);

    void setUpdated(Timestamp updated);

    void setDueDate(Timestamp dueDate);

    void setResolutionDate(Timestamp resolutionDate);

    void setAffectedVersions(Collection<Version> versions);

    void setFixVersions(Collection<Version> versions);

    void setComponent(Collection<ProjectComponent> components);

    void setLabels(Set<Label> labels);

    void setEstimate(Long estimate);

    void setOriginalEstimate(Long originalEstimate);

    void setTimeSpent(Long timeSpent);

    void setSecurityLevelId(Long securityLevelId);

    void setVotes(Long votes);

    void setWatches(Long watches);

    void setCustomFieldValue(CustomField customField, Object value);

    /** The fields changed since the issue was read, by field id. */
    Map<String, ModifiedValue> getModifiedFields();
}
