/** Stand-in for Jira's DataAccessException (API type; only the members the plug-ins call). */
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
