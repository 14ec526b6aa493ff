/** Stand-in host: Jira's projects with their components and versions (ProjectManager, ProjectService, VersionManager, ProjectComponentManager), seeded from jira-data.json. */
package standin.issue;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import org.springframework.stereotype.Component;
import standin.JiraData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** Read-only; look-ups answer null for what is not there (ProjectComponentManager.find throws, as Jira's does). */
@Component
public class Projects implements ProjectManager, ProjectService, VersionManager, ProjectComponentManager {
    private final List<StandinProject> projects = new ArrayList<>();

    public Projects(JiraData data, Constants constants) {
        for (JiraData.Project p : data.projects) {
            List<IssueType> types = p.issueTypes.stream().map(constants::getIssueType).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            projects.add(new StandinProject(p.id, p.key, p.name, p.lead, types, named(p.components), named(p.versions)));
        }
    }

    private static List<StandinNamed> named(List<JiraData.Named> list) {
        return list.stream().map(n -> new StandinNamed(n.id, n.name)).collect(Collectors.toList());
    }

    @Override
    public List<Project> getProjects() {
        return new ArrayList<>(projects);
    }

    @Override
    public List<Project> getProjectObjects() {
        return getProjects();
    }

    @Override
    public StandinProject getProjectObj(Long id) {
        return projects.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Jira also finds a project by a key it had before a rename. Here no former keys are kept, so
     * this is only the current-key look-up.
     */
    @Override
    public StandinProject getProjectObjByKey(String key) {
        return getProjectByCurrentKey(key);
    }

    @Override
    public StandinProject getProjectByCurrentKey(String key) {
        return projects.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public StandinProject getProjectByCurrentKeyIgnoreCase(String key) {
        return projects.stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    @Override
    public GetProjectResult getProjectByKey(String key) {
        StandinProject project = getProjectByCurrentKey(key);
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (project == null) {
            errors.addErrorMessage("No project could be found with key '" + key + "'.",
                    SimpleErrorCollection.Reason.NOT_FOUND);
        }
        return new GetProjectResult(errors);
    }

    @Override
    public List<Version> getVersions(Long projectId) {
        StandinProject project = getProjectObj(projectId);
        return project == null ? new ArrayList<>() : new ArrayList<>(project.getVersions());
    }

    @Override
    public Version getVersion(Long projectId, String versionName) {
        return getVersions(projectId).stream().filter(v -> v.getName().equals(versionName)).findFirst().orElse(null);
    }

    @Override
    public ProjectComponent find(Long id) throws EntityNotFoundException {
        for (StandinProject p : projects) {
            StandinNamed c = p.findComponent(id);
            if (c != null) {
                return c;
            }
        }
        throw new EntityNotFoundException("The component with id '" + id + "' does not exist.");
    }

    @Override
    public ProjectComponent findByComponentName(Long projectId, String componentName) {
        StandinProject project = getProjectObj(projectId);
        return project == null ? null : project.getProjectComponents().stream()
                .filter(c -> c.getName().equalsIgnoreCase(componentName)).findFirst().orElse(null);
    }
}
