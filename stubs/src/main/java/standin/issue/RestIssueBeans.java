/** Stand-in host: Jira's REST v2 issue beans (BeanBuilderFactory) and base URLs (JiraBaseUrls) for the in-memory issues. */
package standin.issue;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.rest.v2.issue.IncludedFields;
import com.atlassian.jira.rest.v2.issue.IssueBean;
import com.atlassian.jira.rest.v2.issue.IssueBeanBuilder2;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.HostSettings;

import javax.ws.rs.core.UriBuilder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bean holds every field (the included fields are not narrowed), with the names and schema of each field:
 * users as {@code {name, key, displayName, emailAddress}}, constants as {@code {id, name}}, options as
 * {@code {id, value[, child]}}, dates as {@code yyyy-MM-dd}, date-times as ISO 8601, labels as strings.
 */
@Component
public class RestIssueBeans implements BeanBuilderFactory, JiraBaseUrls {
    private final HostSettings settings;
    private final Fields fields;

    public RestIssueBeans(HostSettings settings, Fields fields) {
        this.settings = settings;
        this.fields = fields;
    }

    @Override
    public String restApi2BaseUrl() {
        return settings.getBaseUrl() + "/rest/api/2/";
    }

    /**
     * The expand and uriBuilder arguments are ignored here. Names and schema are always filled,
     * whereas Jira's REST adds them only when expand asks for names or schema. The self link is
     * built from restApi2BaseUrl rather than from uriBuilder.
     */
    @Override
    public IssueBeanBuilder2 newIssueBeanBuilder2(IncludedFields fieldsToInclude, String expand, UriBuilder uriBuilder) {
        return issue -> {
            Map<String, Object> values = new LinkedHashMap<>();
            Map<String, String> names = new LinkedHashMap<>();
            Map<String, Object> schema = new LinkedHashMap<>();
            for (SystemField f : fields.getSystemFields()) {
                values.put(f.getId(), rest(f.getValue(issue), false));
                names.put(f.getId(), f.getName());
                schema.put(f.getId(), Map.of("system", f.getId()));
            }
            for (CustomField f : fields.getCustomFieldObjects()) {
                boolean dateOnly = f.getCustomFieldType() instanceof CustomFieldTypes.DatePicker;
                values.put(f.getId(), rest(issue.getCustomFieldValue(f), dateOnly));
                names.put(f.getId(), f.getName());
                schema.put(f.getId(), Map.of("custom", f.getCustomFieldType().getKey(), "customId", f.getIdAsLong()));
            }
            values.put("duedate", rest(issue.getDueDate(), true));
            return new IssueBean(String.valueOf(issue.getId()), issue.getKey(),
                    restApi2BaseUrl() + "issue/" + issue.getId(), values, names, schema);
        };
    }

    private static Object rest(Object value, boolean dateOnly) {
        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            return new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ").format((Date) value);
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(rest(v, dateOnly)));
            return list;
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Map<String, Object> parent = new LinkedHashMap<>(option((Option) map.get(null)));
            if (map.get("1") != null) {
                parent.put("child", option((Option) map.get("1")));
            }
            return parent;
        } else if (value instanceof Option) {
            return option((Option) value);
        } else if (value instanceof ApplicationUser) {
            ApplicationUser u = (ApplicationUser) value;
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("name", u.getName());
            user.put("key", u.getKey());
            user.put("displayName", u.getDisplayName());
            user.put("emailAddress", u.getEmailAddress());
            return user;
        } else if (value instanceof Project) {
            Project p = (Project) value;
            return Map.of("id", String.valueOf(p.getId()), "key", p.getKey(), "name", p.getName());
        } else if (value instanceof IssueType) {
            IssueType t = (IssueType) value;
            return Map.of("id", t.getId(), "name", t.getName(), "subtask", t.isSubTask());
        } else if (value instanceof StandinConstant) {
            return Map.of("id", ((StandinConstant) value).getId(), "name", ((StandinConstant) value).getName());
        } else if (value instanceof ProjectComponent || value instanceof Version) {
            StandinNamed n = (StandinNamed) value;
            return Map.of("id", String.valueOf(n.getId()), "name", n.getName());
        } else if (value instanceof Label) {
            return ((Label) value).getLabel();
        } else if (value instanceof Sprint) {
            return value.toString();
        }
        return value;
    }

    private static Map<String, Object> option(Option o) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", String.valueOf(o.getOptionId()));
        map.put("value", o.getValue());
        return map;
    }
}
