/** Stand-in for Jira's JSONException (API type; only the members the plug-ins call). */
package com.atlassian.jira.util.json;

public class JSONException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
