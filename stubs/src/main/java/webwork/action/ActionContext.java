/** Stand-in for WebWork 1's ActionContext: the servlet request and response of the action running on the current thread (API type; only the members the plug-ins and the host call). */
package webwork.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ActionContext
{
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private ActionContext()
    {
    }

    /** Stand-in host hook: the host sets the servlet request and response before it runs an action, and clears them (nulls) afterwards. */
    public static void setContext(HttpServletRequest request, HttpServletResponse response)
    {
        if (request == null)
        {
            REQUEST.remove();
            RESPONSE.remove();
        }
        else
        {
            REQUEST.set(request);
            RESPONSE.set(response);
        }
    }

    /** The request of the action running on this thread, or null. */
    public static HttpServletRequest getRequest()
    {
        return REQUEST.get();
    }

    /** The response of the action running on this thread, or null. */
    public static HttpServletResponse getResponse()
    {
        return RESPONSE.get();
    }
}
