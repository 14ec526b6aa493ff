/** Stand-in for Jira's ObjectConfiguration (API type, only the members the plug-ins call). */
package com.atlassian.configurable;

public interface ObjectConfiguration {
}
