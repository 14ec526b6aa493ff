/** Stand-in host: a project's component or version of the data file (id and name). */
package standin.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

/**
 * Only id and name are kept, though Jira's versions also carry release dates.
 */
public class StandinNamed implements ProjectComponent, Version {
    private final Long id;
    private final String name;

    public StandinNamed(Long id, String name) {
        this.id = id;
        this.name = name;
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
    public boolean equals(Object o) {
        return o instanceof StandinNamed && ((StandinNamed) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
