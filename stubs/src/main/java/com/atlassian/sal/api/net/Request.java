/** Stand-in for SAL's Request (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.net;

import java.util.List;
import java.util.Map;

public interface Request
{
    /** HTTP methods of a request. */
    enum MethodType
    {
        GET
    }

    void addHeader(String headerName, String headerValue);

    Map<String, List<String>> getHeaders();

    void setEntity(Object entity);

    void setFiles(List<RequestFilePart> files);

    /** Sends the request and returns the response body. */
    String execute() throws ResponseException;
}
