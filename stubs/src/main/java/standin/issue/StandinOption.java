/** Stand-in host: an option of a select, multi-select or cascading custom field of the data file (Jira's Option). */
package standin.issue;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.ArrayList;
import java.util.List;

public class StandinOption implements Option {
    private final Long id;
    private final String value;
    private final List<Option> children = new ArrayList<>();

    StandinOption(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public Long getOptionId() {
        return id;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public List<Option> getChildOptions() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinOption && ((StandinOption) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** The option's value, as Jira's options print. */
    @Override
    public String toString() {
        return value;
    }
}
