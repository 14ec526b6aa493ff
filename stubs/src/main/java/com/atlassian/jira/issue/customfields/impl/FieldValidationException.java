/** Stand-in for Jira's FieldValidationException (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends Exception {
    public FieldValidationException(String message) {
        super(message);
    }
}
