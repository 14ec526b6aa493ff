/** Stand-in for SAL's ApplicationProperties (API type; only the members the plug-ins call). */
package com.atlassian.sal.api;

public interface ApplicationProperties
{
    /** The base URL of the application, e.g. {@code http://localhost:2990/jira}. */
    String getBaseUrl(UrlMode urlMode);
}
