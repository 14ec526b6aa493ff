/** Stand-in for Jira's VersionManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.project.version;

import java.util.List;

public interface VersionManager
{
    List<Version> getVersions(Long projectId);

    /** @return the version of that name in the project, or null */
    Version getVersion(Long projectId, String versionName);
}
