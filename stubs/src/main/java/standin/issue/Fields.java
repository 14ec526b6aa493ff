/** Stand-in host: Jira's fields (FieldManager, CustomFieldManager, OptionsManager, field layouts and screens): the system fields and the data file's custom fields. */
package standin.issue;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import standin.JiraData;
import standin.SimpleDateTimeFormatterFactory;
import standin.StandinUser;
import standin.Users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Every field is on every screen and has one layout item; custom fields have one configuration (global) each.
 * Custom field values are stored on the issues ({@link #storeValue}).
 */
@Component
public class Fields implements FieldManager, CustomFieldManager, OptionsManager, FieldLayoutManager,
        FieldScreenRendererFactory {
    static final SimpleDateTimeFormatterFactory FORMATS = new SimpleDateTimeFormatterFactory();
    /**
     * Every field of every issue gets this one empty layout item. In Jira, layout items come from
     * the field configuration that applies to the issue's project and issue type, and they carry
     * that configuration's hidden and required settings.
     */
    private static final FieldLayoutItem LAYOUT_ITEM = new FieldLayoutItem() {
    };

    private final Map<String, SystemField> systemFields = new LinkedHashMap<>();
    private final Map<String, StandinCustomField> customFields = new LinkedHashMap<>();
    private final Map<Long, Option> optionsById = new LinkedHashMap<>();
    private final Users users;
    private final Sprints sprints;
    private final ObjectProvider<Issues> issues;

    public Fields(JiraData data, Users users, Sprints sprints, ObjectProvider<Issues> issues) {
        this.users = users;
        this.sprints = sprints;
        this.issues = issues;
        addSystemFields();
        for (JiraData.CustomField cf : data.customFields) {
            StandinCustomField field = new StandinCustomField(cf.id, cf.name, CustomFieldTypes.create(cf.type, this), this);
            for (JiraData.Option o : cf.options) {
                StandinOption option = option(o);
                o.children.forEach(c -> option.getChildOptions().add(option(c)));
                field.getOptions().add(option);
            }
            customFields.put(cf.id, field);
        }
    }

    private StandinOption option(JiraData.Option o) {
        StandinOption option = new StandinOption(o.id, o.value);
        optionsById.put(o.id, option);
        return option;
    }

    private void addSystemFields() {
        system(IssueFieldConstants.ASSIGNEE, "Assignee", true, Issue::getAssignee);
        system(IssueFieldConstants.COMPONENTS, "Component/s", true, Issue::getComponents);
        system(IssueFieldConstants.CREATED, "Created", false, Issue::getCreated);
        system(IssueFieldConstants.CREATOR, "Creator", false, Issue::getCreator);
        system(IssueFieldConstants.DESCRIPTION, "Description", true, Issue::getDescription);
        system(IssueFieldConstants.DUE_DATE, "Due Date", true, Issue::getDueDate);
        system(IssueFieldConstants.ENVIRONMENT, "Environment", true, Issue::getEnvironment);
        system(IssueFieldConstants.FIX_FOR_VERSIONS, "Fix Version/s", true, Issue::getFixVersions);
        system(IssueFieldConstants.ISSUE_KEY, "Key", false, Issue::getKey);
        system(IssueFieldConstants.ISSUE_TYPE, "Issue Type", true, Issue::getIssueType);
        system(IssueFieldConstants.LABELS, "Labels", true, Issue::getLabels);
        system(IssueFieldConstants.PRIORITY, "Priority", true, Issue::getPriority);
        system(IssueFieldConstants.PROJECT, "Project", true, Issue::getProjectObject);
        system(IssueFieldConstants.REPORTER, "Reporter", true, Issue::getReporter);
        system(IssueFieldConstants.RESOLUTION, "Resolution", true, Issue::getResolution);
        system(IssueFieldConstants.RESOLUTION_DATE, "Resolved", false, Issue::getResolutionDate);
        system(IssueFieldConstants.SECURITY, "Security Level", true, Issue::getSecurityLevelId);
        system(IssueFieldConstants.STATUS, "Status", false, Issue::getStatus);
        system(IssueFieldConstants.SUMMARY, "Summary", true, Issue::getSummary);
        system(IssueFieldConstants.TIME_ESTIMATE, "Remaining Estimate", false, Issue::getEstimate);
        system(IssueFieldConstants.TIME_ORIGINAL_ESTIMATE, "Original Estimate", true, Issue::getOriginalEstimate);
        system(IssueFieldConstants.TIME_SPENT, "Time Spent", false, Issue::getTimeSpent);
        system(IssueFieldConstants.UPDATED, "Updated", false, Issue::getUpdated);
        system(IssueFieldConstants.VERSIONS, "Affects Version/s", true, Issue::getAffectedVersions);
        system(IssueFieldConstants.VOTES, "Votes", false, Issue::getVotes);
        system(IssueFieldConstants.WATCHES, "Watchers", false, Issue::getWatches);
    }

    private void system(String id, String name, boolean orderable, Function<Issue, Object> value) {
        systemFields.put(id, new SystemField(id, name, orderable, value));
    }

    /** A value as text: names of users, constants, options ..., dates in Jira's complete format, lists joined by ", ". */
    public static String text(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return FORMATS.formatter().format((Date) value);
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Fields::text).collect(Collectors.joining(", "));
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            return text(map.get(null)) + (map.get("1") == null ? "" : " - " + text(map.get("1")));
        } else if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getDisplayName();
        } else if (value instanceof Label) {
            return ((Label) value).getLabel();
        } else if (value instanceof Sprint) {
            return ((StandinSprint) value).getName();
        }
        return value.toString();
    }

    ApplicationUser findUser(String nameOrKey) {
        StandinUser user = users.getUser(nameOrKey);
        return user != null ? user : users.getUserByKey(nameOrKey);
    }

    /** An option of any field by id (ids are unique over all fields), else by value; null if there is none. */
    Option findOption(String idOrValue) {
        if (idOrValue == null) {
            return null;
        }
        for (Option o : optionsById.values()) {
            if (o.getOptionId().toString().equals(idOrValue.trim())) {
                return o;
            }
        }
        return optionsById.values().stream().filter(o -> o.getValue().equalsIgnoreCase(idOrValue.trim())).findFirst()
                .orElse(null);
    }

    Sprint findSprint(String idOrName) {
        return sprints.find(idOrName);
    }

    /** Stores a custom field value on the issue (the host's issue store, and the issue object given). */
    void storeValue(Issue issue, StandinCustomField field, Object value) {
        if (issue instanceof StandinIssue) {
            ((StandinIssue) issue).putCustomFieldValue(field.getId(), value);
        }
        if (issue != null && issue.getId() != null) {
            issues.getObject().storeCustomFieldValue(issue.getId(), field.getId(), value);
        }
    }

    public Collection<SystemField> getSystemFields() {
        return Collections.unmodifiableCollection(systemFields.values());
    }

    @Override
    public Field getField(String id) {
        Field field = id == null ? null : systemFields.get(id);
        return field != null ? field : getCustomField(id);
    }

    @Override
    public StandinCustomField getCustomField(String id) {
        return id == null ? null : customFields.get(id);
    }

    @Override
    public OrderableField<?> getOrderableField(String id) {
        SystemField field = id == null ? null : systemFields.get(id);
        return field != null ? (field.isOrderable() ? field : null) : getCustomField(id);
    }

    @Override
    public Set<OrderableField> getOrderableFields() {
        Set<OrderableField> fields = new LinkedHashSet<>();
        systemFields.values().stream().filter(SystemField::isOrderable).forEach(fields::add);
        fields.addAll(customFields.values());
        return fields;
    }

    @Override
    public Set<NavigableField> getAllAvailableNavigableFields() {
        Set<NavigableField> fields = new LinkedHashSet<>(systemFields.values());
        fields.addAll(customFields.values());
        return fields;
    }

    @Override
    public StandinCustomField getCustomFieldObject(String id) {
        return getCustomField(id);
    }

    @Override
    public StandinCustomField getCustomFieldObject(Long id) {
        return id == null ? null : getCustomField("customfield_" + id);
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields.values());
    }

    @Override
    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        return customFields.values().stream().filter(f -> f.getName().equals(name)).collect(Collectors.toList());
    }

    /**
     * Gives the configuration itself when it is an Options, and otherwise an empty list. Jira
     * instead loads the options stored for the given configuration.
     */
    @Override
    public Options getOptions(FieldConfig fieldConfig) {
        return fieldConfig instanceof Options ? (Options) fieldConfig : ArrayList::new;
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        return orderableField -> LAYOUT_ITEM;
    }

    /**
     * The issue and the operation are ignored: each call puts all orderable fields, each shown, on
     * one tab. Jira instead builds the tabs from the screen that its screen scheme assigns to the
     * operation.
     */
    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation) {
        List<FieldScreenRenderLayoutItem> items = new ArrayList<>();
        for (OrderableField field : getOrderableFields()) {
            items.add(new FieldScreenRenderLayoutItem() {
                @Override
                public OrderableField<?> getOrderableField() {
                    return field;
                }

                @Override
                public boolean isShow(Issue i) {
                    return true;
                }
            });
        }
        FieldScreenRenderTab tab = () -> items;
        return () -> Collections.singletonList(tab);
    }
}
