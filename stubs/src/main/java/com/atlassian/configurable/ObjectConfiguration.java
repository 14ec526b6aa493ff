package com.atlassian.configurable;

/** Stand-in for Jira's ObjectConfiguration (API type, only the members the plug-ins call). */
public interface ObjectConfiguration {
}
