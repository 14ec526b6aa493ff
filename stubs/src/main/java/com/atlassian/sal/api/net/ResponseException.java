/** Stand-in for SAL's ResponseException (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
