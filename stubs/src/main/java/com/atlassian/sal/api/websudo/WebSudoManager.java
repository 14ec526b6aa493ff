/** Stand-in for SAL's WebSudoManager (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSudoManager
{
    /** Marks {@code request} as one that needs web sudo. */
    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** Sends the user to re-authenticate for web sudo. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
