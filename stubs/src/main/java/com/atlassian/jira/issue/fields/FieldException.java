/** Stand-in for Jira's FieldException (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields;

public class FieldException extends Exception {
}
