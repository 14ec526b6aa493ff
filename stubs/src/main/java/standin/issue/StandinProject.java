/** Stand-in host: a project of the data file (Jira's Project) with its issue types, components and versions. */
package standin.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandinProject implements Project {
    private final Long id;
    private final String key;
    private final String name;
    private final String lead;
    private final List<IssueType> issueTypes;
    private final List<StandinNamed> components;
    private final List<StandinNamed> versions;

    StandinProject(Long id, String key, String name, String lead, List<IssueType> issueTypes,
            List<StandinNamed> components, List<StandinNamed> versions) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.lead = lead;
        this.issueTypes = issueTypes;
        this.components = components;
        this.versions = versions;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    /** User name of the project lead. */
    public String getLeadUserName() {
        // The lead is only a user name string here; Jira's Project also gives it as an
        // ApplicationUser through getProjectLead.
        return lead;
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return new ArrayList<>(issueTypes);
    }

    @Override
    public Collection<ProjectComponent> getProjectComponents() {
        return new ArrayList<>(components);
    }

    public List<StandinNamed> getVersions() {
        return new ArrayList<>(versions);
    }

    /** The component or version of that id, null if the project has none. */
    public StandinNamed findComponent(Long componentId) {
        return components.stream().filter(c -> c.getId().equals(componentId)).findFirst().orElse(null);
    }

    public StandinNamed findVersion(Long versionId) {
        return versions.stream().filter(v -> v.getId().equals(versionId)).findFirst().orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinProject && ((StandinProject) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
