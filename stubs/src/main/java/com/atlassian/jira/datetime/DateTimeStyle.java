/** Stand-in for Jira's DateTimeStyle (API type; only the members the plug-ins call). */
package com.atlassian.jira.datetime;

public enum DateTimeStyle
{
    COMPLETE,
    DATE,
    DATE_PICKER,
    DATE_TIME_PICKER,
    ISO_8601_DATE,
    ISO_8601_DATE_TIME
}
