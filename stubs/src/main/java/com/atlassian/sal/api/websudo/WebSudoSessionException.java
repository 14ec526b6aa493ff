/** Stand-in for SAL's WebSudoSessionException (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WebSudoSessionException(String message)
    {
        super(message);
    }
}
