/** Stand-in for Jira's ApplicationProperties (API type; only the members the plug-ins call). */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties
{
    /** The value of a Jira application property, e.g. {@code jira.baseurl}. */
    String getString(String key);
}
