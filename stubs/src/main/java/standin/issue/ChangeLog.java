/** Stand-in host: a change group of an issue update and its change items, as the OfBiz GenericValues Jira's IssueEvent carries. */
package standin.issue;

import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The change group's related {@code "ChildChangeItem"}s are the changed fields: {@code field} (the field's name),
 * {@code fieldtype} ({@code jira} or {@code custom}), {@code oldstring}, {@code newstring}.
 */
public class ChangeLog implements GenericValue {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<GenericValue> items = new ArrayList<>();

    ChangeLog(Long issueId, String author) {
        values.put("issue", issueId);
        values.put("author", author);
        values.put("created", new java.sql.Timestamp(System.currentTimeMillis()));
    }

    private ChangeLog() {
    }

    /** Adds a change item. */
    void add(String field, boolean custom, String oldString, String newString) {
        ChangeLog item = new ChangeLog();
        item.values.put("field", field);
        item.values.put("fieldtype", custom ? "custom" : "jira");
        item.values.put("oldstring", oldString);
        item.values.put("newstring", newString);
        items.add(item);
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Object get(String field) {
        return values.get(field);
    }

    @Override
    public List<GenericValue> getRelated(String relationName) {
        return "ChildChangeItem".equals(relationName) ? new ArrayList<>(items) : new ArrayList<>();
    }

    @Override
    public String toString() {
        return items.isEmpty() ? values.toString() : "ChangeLog" + items;
    }
}
