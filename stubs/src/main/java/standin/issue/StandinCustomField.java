/** Stand-in host: a custom field of the data file (Jira's CustomField); values live on the issues. */
package standin.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.search.SearchContextImpl;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import webwork.action.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One configuration (global context) per field: its options; {@link #updateValue} stores the new value on the issue. */
public class StandinCustomField implements CustomField {
    private final String id;
    private final String name;
    private final CustomFieldType<?, ?> type;
    private final List<Option> options = new ArrayList<>();
    private final Fields fields;
    private final Config config = new Config();

    StandinCustomField(String id, String name, CustomFieldType<?, ?> type, Fields fields) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.fields = fields;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Long getIdAsLong() {
        return Long.valueOf(id.substring(id.lastIndexOf('_') + 1));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUntranslatedName() {
        return name;
    }

    @Override
    public CustomFieldType getCustomFieldType() {
        return type;
    }

    CustomFieldTypes.HostType hostType() {
        return (CustomFieldTypes.HostType) type;
    }

    /** The root options (select, multi-select, cascading). */
    public List<Option> getOptions() {
        return options;
    }

    /** The option of {@code options} with that id or (ignoring case) value. */
    Option option(List<Option> candidates, String idOrValue) throws FieldValidationException {
        for (Option o : candidates) {
            if (o.getOptionId().toString().equals(idOrValue) || o.getValue().equalsIgnoreCase(idOrValue)) {
                return o;
            }
        }
        throw new FieldValidationException("Option value '" + idOrValue + "' is not valid for field " + name + ".");
    }

    @Override
    public Object getValue(Issue issue) {
        return issue == null ? null : issue.getCustomFieldValue(this);
    }

    /**
     * Jira picks the configuration of the context that fits the issue and gives null where none
     * fits. Here the one global configuration always answers.
     */
    @Override
    public FieldConfig getRelevantConfig(Issue issue) {
        return config;
    }

    @Override
    public FieldConfig getRelevantConfig(IssueContext issueContext) {
        return config;
    }

    @Override
    public FieldConfig getReleventConfig(SearchContextImpl searchContext) {
        return config;
    }

    /**
     * Jira writes through the field type and adds a change item to issueChangeHolder. Here the
     * layout item and the change holder are ignored, and only the value stored on the issue
     * changes.
     */
    @Override
    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
            IssueChangeHolder issueChangeHolder) {
        fields.storeValue(issue, this, modifiedValue.getNewValue());
    }

    /** The value's text. */
    public String asText(Object value) {
        return hostType().asText(value);
    }

    /**
     * Jira renders this through the field type's view template. Here it is the value's plain text,
     * not escaped.
     */
    @Override
    public String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue) {
        String text = asText(getValue(issue));
        return text == null ? "" : text;
    }

    @Override
    public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
        return getViewHtml(fieldLayoutItem, null, issue);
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

    /** The field's configuration; its options are what OptionsManager hands out for it. */
    final class Config implements FieldConfig, Options {
        @Override
        public List<Option> getRootOptions() {
            return new ArrayList<>(options);
        }
    }
}
