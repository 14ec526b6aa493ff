/** Stand-in for Jira's IssueInputParameters (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue;

import java.util.Map;

public interface IssueInputParameters {
    IssueInputParameters setProjectId(Long projectId);

    IssueInputParameters setIssueTypeId(String issueTypeId);

    IssueInputParameters setSummary(String summary);

    IssueInputParameters setDescription(String description);

    IssueInputParameters setEnvironment(String environment);

    IssueInputParameters setAssigneeId(String assigneeId);

    String getReporterId();

    IssueInputParameters setReporterId(String reporterId);

    IssueInputParameters setPriorityId(String priorityId);

    IssueInputParameters setResolutionId(String resolutionId);

    /** The due date in the date picker format of the host. */
    IssueInputParameters setDueDate(String dueDate);

    Long[] getComponentIds();

    IssueInputParameters setComponentIds(Long... componentIds);

    IssueInputParameters setFixVersionIds(Long... fixVersionIds);

    IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds);

    /** Values of a custom field by its id ({@code customfield_10000}; {@code customfield_10000:1} is the child level of a cascading select). */
    IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values);

    /** The raw parameters by field id (e.g. {@code labels}); a live map. */
    Map<String, String[]> getActionParameters();

    IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck);

    IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain);
}
