/** Stand-in for Jira's PriorityManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

import java.util.List;

public interface PriorityManager
{
    List<Priority> getPriorities();
}
