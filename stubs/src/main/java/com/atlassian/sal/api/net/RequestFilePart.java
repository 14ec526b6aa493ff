/** Stand-in for SAL's RequestFilePart (API type; only the members the plug-ins call). */
package com.atlassian.sal.api.net;

import java.io.File;

public class RequestFilePart
{
    private final File file;
    private final String parameterName;

    public RequestFilePart(File file, String parameterName)
    {
        this.file = file;
        this.parameterName = parameterName;
    }

    public File getFile()
    {
        return file;
    }

    public String getParameterName()
    {
        return parameterName;
    }
}
