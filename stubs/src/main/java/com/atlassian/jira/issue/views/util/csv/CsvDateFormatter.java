package com.atlassian.jira.issue.views.util.csv;

/** Stand-in for Jira's CsvDateFormatter (API type; only the members the plug-ins call). */
public interface CsvDateFormatter {
}
