/** Stand-in host: a system field of Jira's issues (summary, status, assignee ...), as FieldManager hands it out. */
package standin.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import webwork.action.Action;

import java.util.Map;
import java.util.function.Function;

/** Views show the value as text ({@link Fields#text}). */
public class SystemField implements OrderableField<Object>, NavigableField {
    private final String id;
    private final String name;
    private final boolean orderable;
    private final Function<Issue, Object> value;

    SystemField(String id, String name, boolean orderable, Function<Issue, Object> value) {
        this.id = id;
        this.name = name;
        this.orderable = orderable;
        this.value = value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Set on the create and edit screens. */
    public boolean isOrderable() {
        return orderable;
    }

    public Object getValue(Issue issue) {
        return issue == null ? null : value.apply(issue);
    }

    /**
     * Both views ignore the layout item, action and display parameters and show only the value's
     * text, unlike Jira, which renders field HTML from templates.
     */
    @Override
    public String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue) {
        return Fields.text(getValue(issue));
    }

    @Override
    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
        return Fields.text(getValue(issue));
    }

    @Override
    public int compareTo(Field o) {
        int c = name.compareToIgnoreCase(o.getName());
        return c != 0 ? c : id.compareTo(o.getId());
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
