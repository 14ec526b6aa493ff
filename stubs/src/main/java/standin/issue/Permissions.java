/** Stand-in host: Jira's permissions, groups and project roles (PermissionManager, GroupManager, ProjectRoleManager) as jira-data.json gives them. */
package standin.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.JiraData;
import standin.Users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A project permission is held, in every project, by whom the data file's {@code permissions} names for it
 * ({@code group:NAME}, {@code role:NAME}, {@code user:NAME}, {@code anyone}); a permission not named there is held
 * by nobody. Role members per project: user names or {@code group:NAME}.
 */
@Component
public class Permissions implements PermissionManager, GroupManager, ProjectRoleManager {
    private final Users users;
    private final Map<String, List<String>> permissions;
    private final List<Role> roles = new ArrayList<>();

    public Permissions(JiraData data, Users users) {
        this.users = users;
        this.permissions = data.permissions;
        data.projectRoles.forEach(r -> roles.add(new Role(r.id, r.name, r.members)));
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        Project project = issue == null ? null : issue.getProjectObject();
        for (String holder : permissions.getOrDefault(permissionKey.toString(), Collections.emptyList())) {
            if (holder.equals("anyone")
                    || user != null && holder.equals("user:" + user.getName())
                    || user != null && holder.startsWith("group:") && isUserInGroup(user, holder.substring(6))
                    || holder.startsWith("role:") && roles.stream().anyMatch(r -> r.getName().equals(holder.substring(5))
                            && isUserInProjectRole(user, r, project))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return users.isInGroup(user, groupName);
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles);
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        return roles.stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * A role that getProjectRoles or getProjectRole did not hand out counts here as having no
     * members. Jira instead looks the members up by the role's id.
     */
    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        if (user == null || project == null || !(projectRole instanceof Role)) {
            return false;
        }
        for (String member : ((Role) projectRole).members.getOrDefault(project.getKey(), Collections.emptyList())) {
            if (member.equals(user.getName()) || member.startsWith("group:") && isUserInGroup(user, member.substring(6))) {
                return true;
            }
        }
        return false;
    }

    /** A project role and its members per project key. */
    private static final class Role implements ProjectRole {
        private final Long id;
        private final String name;
        private final Map<String, List<String>> members;

        Role(Long id, String name, Map<String, List<String>> members) {
            this.id = id;
            this.name = name;
            this.members = members;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
