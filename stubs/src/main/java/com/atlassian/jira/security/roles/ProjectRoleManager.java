/** Stand-in for Jira's ProjectRoleManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface ProjectRoleManager
{
    Collection<ProjectRole> getProjectRoles();

    /** @return the role, or null when there is none with that id */
    ProjectRole getProjectRole(Long id);

    boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);
}
