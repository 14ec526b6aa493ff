/** Stand-in for SAL's UrlMode (API type; only the members the plug-ins call). */
package com.atlassian.sal.api;

public enum UrlMode
{
    /** Scheme, host, port and context path. */
    ABSOLUTE
}
