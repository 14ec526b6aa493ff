/** Stand-in for SAL's RequestFilePart (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.net;

import java.io.File;

/** A file sent as one part of a multipart request; the stand-in's requests do not send file parts. */
public class RequestFilePart
{
    public RequestFilePart(File file, String parameterName)
    {
    }
}
