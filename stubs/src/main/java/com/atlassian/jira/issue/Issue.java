/** Stand-in for Jira's Issue (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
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
import java.util.Set;

public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    String getDescription();

    String getEnvironment();

    Project getProjectObject();

    IssueType getIssueType();

    String getIssueTypeId();

    Status getStatus();

    Priority getPriority();

    Resolution getResolution();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    ApplicationUser getCreator();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    Collection<Version> getAffectedVersions();

    Collection<Version> getFixVersions();

    Collection<ProjectComponent> getComponents();

    Set<Label> getLabels();

    Long getEstimate();

    Long getOriginalEstimate();

    Long getTimeSpent();

    Long getSecurityLevelId();

    Long getVotes();

    Long getWatches();

    Object getCustomFieldValue(CustomField customField);

    Collection<Attachment> getAttachments();
}
