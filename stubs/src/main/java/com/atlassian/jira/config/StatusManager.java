/** Stand-in for Jira's StatusManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface StatusManager
{
    Collection<Status> getStatuses();
}
