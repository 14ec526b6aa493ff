/** Stand-in for Jira's CreateException (API type; only the members the plug-ins call). */
package com.atlassian.jira.exception;

public class CreateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CreateException(String message)
    {
        super(message);
    }
}
