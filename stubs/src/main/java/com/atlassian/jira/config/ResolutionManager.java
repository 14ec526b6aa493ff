/** Stand-in for Jira's ResolutionManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;

public interface ResolutionManager
{
    Resolution getResolution(String id);

    Resolution getResolutionByName(String name);
}
