/** Stand-in for Jira's IssueFieldConstants, the ids of the system fields (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue;

public interface IssueFieldConstants {
    String ASSIGNEE = "assignee";
    String COMPONENTS = "components";
    String CREATED = "created";
    String CREATOR = "creator";
    String DESCRIPTION = "description";
    String DUE_DATE = "duedate";
    String ENVIRONMENT = "environment";
    String FIX_FOR_VERSIONS = "fixVersions";
    String ISSUE_KEY = "issuekey";
    String ISSUE_TYPE = "issuetype";
    String LABELS = "labels";
    String PRIORITY = "priority";
    String PROJECT = "project";
    String REPORTER = "reporter";
    String RESOLUTION = "resolution";
    String RESOLUTION_DATE = "resolutiondate";
    String SECURITY = "security";
    String STATUS = "status";
    String SUMMARY = "summary";
    String TIME_ESTIMATE = "timeestimate";
    String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
    String TIME_SPENT = "timespent";
    String UPDATED = "updated";
    String VERSIONS = "versions";
    String VOTES = "votes";
    String WATCHES = "watches";
}
