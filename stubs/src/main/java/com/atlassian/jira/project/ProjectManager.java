/** Stand-in for Jira's ProjectManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager
{
    List<Project> getProjects();

    List<Project> getProjectObjects();

    Project getProjectObj(Long id);

    Project getProjectObjByKey(String key);

    Project getProjectByCurrentKey(String key);

    Project getProjectByCurrentKeyIgnoreCase(String key);
}
