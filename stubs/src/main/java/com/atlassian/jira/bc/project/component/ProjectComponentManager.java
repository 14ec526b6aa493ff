/** Stand-in for Jira's ProjectComponentManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.bc.EntityNotFoundException;

public interface ProjectComponentManager {
    ProjectComponent find(Long id) throws EntityNotFoundException;

    /** The component of the project with that name, null if there is none. */
    ProjectComponent findByComponentName(Long projectId, String componentName);
}
