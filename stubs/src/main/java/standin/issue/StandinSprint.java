/** Stand-in host: a sprint of the data file (Jira Software's Sprint). */
package standin.issue;

import com.atlassian.greenhopper.service.sprint.Sprint;

public class StandinSprint implements Sprint {
    private final Long id;
    private final String name;
    /** FUTURE, ACTIVE or CLOSED. */
    private final String state;

    StandinSprint(Long id, String name, String state) {
        this.id = id;
        this.name = name;
        this.state = state;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isClosed() {
        // State is free text: only CLOSED, in any case, counts as closed; Jira Software uses a
        // State enum.
        return "CLOSED".equalsIgnoreCase(state);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinSprint && ((StandinSprint) o).id.equals(id);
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
