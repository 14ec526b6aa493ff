/** Stand-in host: Jira's IssueInputParameters: the values to set on an issue, by field id, as the issue service reads them. */
package standin.issue;

import com.atlassian.jira.issue.IssueInputParameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One map of field id ({@code pid}, {@code issuetype}, {@code summary}, {@code components}, {@code customfield_10000},
 * {@code customfield_10000:1} ...) to values; a field not in the map keeps its value, a field set to null or blank
 * is cleared.
 */
public class StandinIssueInputParameters implements IssueInputParameters {
    private final Map<String, String[]> parameters = new LinkedHashMap<>();

    private IssueInputParameters set(String field, String value) {
        parameters.put(field, new String[] {value});
        return this;
    }

    private IssueInputParameters set(String field, Long[] ids) {
        parameters.put(field, ids == null ? new String[0]
                : Arrays.stream(ids).map(String::valueOf).toArray(String[]::new));
        return this;
    }

    /** The first value of a field, null if it has none. */
    public String get(String field) {
        String[] values = parameters.get(field);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Long getProjectId() {
        String pid = get("pid");
        return pid == null ? null : Long.valueOf(pid);
    }

    @Override
    public IssueInputParameters setProjectId(Long projectId) {
        return set("pid", projectId == null ? null : projectId.toString());
    }

    @Override
    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        return set("issuetype", issueTypeId);
    }

    @Override
    public IssueInputParameters setSummary(String summary) {
        return set("summary", summary);
    }

    @Override
    public IssueInputParameters setDescription(String description) {
        return set("description", description);
    }

    @Override
    public IssueInputParameters setEnvironment(String environment) {
        return set("environment", environment);
    }

    @Override
    public IssueInputParameters setAssigneeId(String assigneeId) {
        return set("assignee", assigneeId);
    }

    @Override
    public String getReporterId() {
        return get("reporter");
    }

    @Override
    public IssueInputParameters setReporterId(String reporterId) {
        return set("reporter", reporterId);
    }

    @Override
    public IssueInputParameters setPriorityId(String priorityId) {
        return set("priority", priorityId);
    }

    @Override
    public IssueInputParameters setResolutionId(String resolutionId) {
        return set("resolution", resolutionId);
    }

    @Override
    public IssueInputParameters setDueDate(String dueDate) {
        return set("duedate", dueDate);
    }

    @Override
    public Long[] getComponentIds() {
        String[] values = parameters.get("components");
        return values == null ? null : Arrays.stream(values).map(Long::valueOf).toArray(Long[]::new);
    }

    @Override
    public IssueInputParameters setComponentIds(Long... componentIds) {
        return set("components", componentIds);
    }

    @Override
    public IssueInputParameters setFixVersionIds(Long... fixVersionIds) {
        return set("fixVersions", fixVersionIds);
    }

    @Override
    public IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds) {
        return set("versions", affectedVersionIds);
    }

    @Override
    public IssueInputParameters addCustomFieldValue(String fullCustomFieldKey, String... values) {
        parameters.put(fullCustomFieldKey, values == null ? new String[0] : values);
        return this;
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return parameters;
    }

    /** The stand-in has no screens to check. */
    @Override
    public IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck) {
        return this;
    }

    /** The stand-in always keeps the values of fields not given. */
    @Override
    public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain) {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("IssueInputParameters{");
        parameters.forEach((k, v) -> s.append(k).append('=').append(Arrays.toString(v)).append(' '));
        return s.append('}').toString();
    }
}
