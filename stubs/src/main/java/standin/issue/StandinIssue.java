/** Stand-in host: an issue (Jira's MutableIssue); the issue store keeps one copy and hands out copies. */
package standin.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The setters record what they change in {@link #getModifiedFields()} (by field id); changes reach the store only
 * through the issue service, or a custom field's {@code updateValue}.
 */
public class StandinIssue implements MutableIssue {
    private Long id;
    private String key;
    private Long parentId;
    private String summary;
    private String description;
    private String environment;
    private Project project;
    private IssueType issueType;
    private Status status;
    private Priority priority;
    private Resolution resolution;
    private ApplicationUser assignee;
    private ApplicationUser reporter;
    private ApplicationUser creator;
    private Timestamp created;
    private Timestamp updated;
    private Timestamp dueDate;
    private Timestamp resolutionDate;
    private Collection<Version> affectedVersions = new ArrayList<>();
    private Collection<Version> fixVersions = new ArrayList<>();
    private Collection<ProjectComponent> components = new ArrayList<>();
    private Set<Label> labels = new LinkedHashSet<>();
    private Long estimate;
    private Long originalEstimate;
    private Long timeSpent;
    private Long securityLevelId;
    private Long votes = 0L;
    private Long watches = 0L;
    private final Map<String, Object> customFieldValues = new LinkedHashMap<>();
    private final Map<String, ModifiedValue> modifiedFields = new LinkedHashMap<>();
    private List<Attachment> attachments = new ArrayList<>();

    public StandinIssue() {
    }

    /** A copy with the same values and no modifications. */
    public StandinIssue(StandinIssue o) {
        id = o.id;
        key = o.key;
        parentId = o.parentId;
        summary = o.summary;
        description = o.description;
        environment = o.environment;
        project = o.project;
        issueType = o.issueType;
        status = o.status;
        priority = o.priority;
        resolution = o.resolution;
        assignee = o.assignee;
        reporter = o.reporter;
        creator = o.creator;
        created = o.created;
        updated = o.updated;
        dueDate = o.dueDate;
        resolutionDate = o.resolutionDate;
        affectedVersions = new ArrayList<>(o.affectedVersions);
        fixVersions = new ArrayList<>(o.fixVersions);
        components = new ArrayList<>(o.components);
        labels = new LinkedHashSet<>(o.labels);
        estimate = o.estimate;
        originalEstimate = o.originalEstimate;
        timeSpent = o.timeSpent;
        securityLevelId = o.securityLevelId;
        votes = o.votes;
        watches = o.watches;
        customFieldValues.putAll(o.customFieldValues);
        attachments = new ArrayList<>(o.attachments);
    }

    /** A label of an issue. */
    public static Label label(String text) {
        return new LabelValue(text);
    }

    private void modified(String fieldId, Object oldValue, Object newValue) {
        if (!Objects.equals(oldValue, newValue)) {
            ModifiedValue before = modifiedFields.get(fieldId);
            modifiedFields.put(fieldId, new ModifiedValue<>(before != null ? before.getOldValue() : oldValue, newValue));
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    /** The id of the parent of a sub-task, else null. */
    public Long getParentId() {
        return parentId;
    }

    void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(String summary) {
        modified("summary", this.summary, summary);
        this.summary = summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        modified("description", this.description, description);
        this.description = description;
    }

    @Override
    public String getEnvironment() {
        return environment;
    }

    @Override
    public void setEnvironment(String environment) {
        modified("environment", this.environment, environment);
        this.environment = environment;
    }

    @Override
    public Project getProjectObject() {
        return project;
    }

    @Override
    public void setProjectObject(Project project) {
        modified("project", this.project, project);
        this.project = project;
    }

    @Override
    public IssueType getIssueType() {
        return issueType;
    }

    @Override
    public String getIssueTypeId() {
        return issueType == null ? null : issueType.getId();
    }

    @Override
    public void setIssueType(IssueType issueType) {
        modified("issuetype", this.issueType, issueType);
        this.issueType = issueType;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        modified("status", this.status, status);
        this.status = status;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public void setPriority(Priority priority) {
        modified("priority", this.priority, priority);
        this.priority = priority;
    }

    @Override
    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public void setResolution(Resolution resolution) {
        modified("resolution", this.resolution, resolution);
        this.resolution = resolution;
    }

    @Override
    public ApplicationUser getAssignee() {
        return assignee;
    }

    @Override
    public void setAssignee(ApplicationUser assignee) {
        modified("assignee", this.assignee, assignee);
        this.assignee = assignee;
    }

    @Override
    public ApplicationUser getReporter() {
        return reporter;
    }

    @Override
    public void setReporter(ApplicationUser reporter) {
        modified("reporter", this.reporter, reporter);
        this.reporter = reporter;
    }

    @Override
    public ApplicationUser getCreator() {
        return creator;
    }

    void setCreator(ApplicationUser creator) {
        this.creator = creator;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    @Override
    public void setCreated(Timestamp created) {
        this.created = created;
    }

    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    @Override
    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    @Override
    public Timestamp getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(Timestamp dueDate) {
        modified("duedate", this.dueDate, dueDate);
        this.dueDate = dueDate;
    }

    @Override
    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    @Override
    public void setResolutionDate(Timestamp resolutionDate) {
        this.resolutionDate = resolutionDate;
    }

    @Override
    public Collection<Version> getAffectedVersions() {
        return new ArrayList<>(affectedVersions);
    }

    @Override
    public void setAffectedVersions(Collection<Version> versions) {
        modified("versions", affectedVersions, new ArrayList<>(versions));
        this.affectedVersions = new ArrayList<>(versions);
    }

    @Override
    public Collection<Version> getFixVersions() {
        return new ArrayList<>(fixVersions);
    }

    @Override
    public void setFixVersions(Collection<Version> versions) {
        modified("fixVersions", fixVersions, new ArrayList<>(versions));
        this.fixVersions = new ArrayList<>(versions);
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        return new ArrayList<>(components);
    }

    @Override
    public void setComponent(Collection<ProjectComponent> components) {
        modified("components", this.components, new ArrayList<>(components));
        this.components = new ArrayList<>(components);
    }

    @Override
    public Set<Label> getLabels() {
        return new LinkedHashSet<>(labels);
    }

    @Override
    public void setLabels(Set<Label> labels) {
        modified("labels", this.labels, new LinkedHashSet<>(labels));
        this.labels = new LinkedHashSet<>(labels);
    }

    @Override
    public Long getEstimate() {
        return estimate;
    }

    @Override
    public void setEstimate(Long estimate) {
        modified("timeestimate", this.estimate, estimate);
        this.estimate = estimate;
    }

    @Override
    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    @Override
    public void setOriginalEstimate(Long originalEstimate) {
        modified("timeoriginalestimate", this.originalEstimate, originalEstimate);
        this.originalEstimate = originalEstimate;
    }

    @Override
    public Long getTimeSpent() {
        return timeSpent;
    }

    @Override
    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    @Override
    public Long getSecurityLevelId() {
        return securityLevelId;
    }

    @Override
    public void setSecurityLevelId(Long securityLevelId) {
        modified("security", this.securityLevelId, securityLevelId);
        this.securityLevelId = securityLevelId;
    }

    @Override
    public Long getVotes() {
        return votes;
    }

    @Override
    public void setVotes(Long votes) {
        this.votes = votes;
    }

    @Override
    public Long getWatches() {
        return watches;
    }

    @Override
    public void setWatches(Long watches) {
        this.watches = watches;
    }

    /**
     * Jira's issue loads a value it does not yet hold from the field itself. Here only values
     * already stored on this object come back, and StandinCustomField.getValue reads them from
     * here in turn.
     */
    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return customField == null ? null : customFieldValues.get(customField.getId());
    }

    @Override
    public void setCustomFieldValue(CustomField customField, Object value) {
        modified(customField.getId(), customFieldValues.get(customField.getId()), value);
        putCustomFieldValue(customField.getId(), value);
    }

    /** Sets a custom field value without recording a modification. */
    void putCustomFieldValue(String fieldId, Object value) {
        if (value == null) {
            customFieldValues.remove(fieldId);
        } else {
            customFieldValues.put(fieldId, value);
        }
    }

    @Override
    public Map<String, ModifiedValue> getModifiedFields() {
        return modifiedFields;
    }

    /**
     * Jira asks its attachment manager for these. Here the list is only what setAttachments last
     * stored, or empty.
     */
    @Override
    public Collection<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    void setAttachments(List<Attachment> attachments) {
        this.attachments = new ArrayList<>(attachments);
    }

    @Override
    public String toString() {
        return key;
    }

    /** A label: its text. */
    private static final class LabelValue implements Label {
        private final String text;

        LabelValue(String text) {
            this.text = text;
        }

        @Override
        public String getLabel() {
            return text;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LabelValue && ((LabelValue) o).text.equals(text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
