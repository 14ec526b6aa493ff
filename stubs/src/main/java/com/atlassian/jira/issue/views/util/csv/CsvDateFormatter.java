/** Stand-in for Jira's CsvDateFormatter (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.views.util.csv;

public interface CsvDateFormatter {
}
