/** Stand-in host: Jira's issue store (IssueManager, SubTaskManager), in memory, seeded from jira-data.json. */
package standin.issue;

import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.HostSettings;
import standin.JiraData;
import standin.Users;

import java.io.File;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Keeps one copy of each issue and hands out copies, as Jira reads issues fresh from its database. New issues get
 * the next id and the next number of their project. An issue's attachments are the files in the host's
 * {@code <home>/data/attachments/<project key>/<issue key>/} (where Jira keeps them).
 */
@Component
public class Issues implements IssueManager, SubTaskManager {
    private static final Logger LOG = LoggerFactory.getLogger(Issues.class);

    private final Map<Long, StandinIssue> issues = new LinkedHashMap<>();
    private final Map<String, Integer> lastNumber = new LinkedHashMap<>();
    private final HostSettings settings;
    private long lastId = 10000;

    public Issues(JiraData data, Projects projects, Constants constants, Fields fields, Users users,
            HostSettings settings) {
        this.settings = settings;
        Map<String, Long> byKey = new LinkedHashMap<>();
        for (JiraData.Issue d : data.issues) {
            StandinProject project = projects.getProjectByCurrentKey(d.project);
            StandinIssue issue = new StandinIssue();
            issue.setId(d.id);
            issue.setKey(d.key);
            issue.setProjectObject(project);
            issue.setIssueType(constants.getIssueType(d.issueType));
            issue.setSummary(d.summary);
            issue.setDescription(d.description);
            issue.setEnvironment(d.environment);
            issue.setStatus(constants.getStatus(d.status != null ? d.status : constants.getInitialStatus().getId()));
            issue.setPriority(constants.getPriority(d.priority));
            issue.setResolution(constants.getResolution(d.resolution));
            issue.setReporter(users.getUser(d.reporter));
            issue.setCreator(users.getUser(d.reporter));
            issue.setAssignee(users.getUser(d.assignee));
            issue.setCreated(timestamp(d.created));
            issue.setUpdated(d.updated != null ? timestamp(d.updated) : issue.getCreated());
            issue.setDueDate(timestamp(d.dueDate));
            issue.setComponent(d.components.stream().map(c -> projects.findByComponentName(project.getId(), c))
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            issue.setFixVersions(versions(projects, project, d.fixVersions));
            issue.setAffectedVersions(versions(projects, project, d.versions));
            issue.setLabels(d.labels.stream().map(StandinIssue::label).collect(Collectors.toSet()));
            for (Map.Entry<String, Object> cf : d.customFields.entrySet()) {
                issue.putCustomFieldValue(cf.getKey(), seedValue(fields.getCustomField(cf.getKey()), cf.getValue(), d.key));
            }
            issue.getModifiedFields().clear();
            issues.put(d.id, issue);
            byKey.put(d.key, d.id);
            lastId = Math.max(lastId, d.id);
            noteNumber(d.key);
        }
        for (JiraData.Issue d : data.issues) {
            if (d.parent != null) {
                issues.get(d.id).setParentId(byKey.get(d.parent));
            }
        }
    }

    private static List<Version> versions(Projects projects, StandinProject project, List<String> names) {
        return names.stream().map(n -> projects.getVersion(project.getId(), n)).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static Object seedValue(StandinCustomField field, Object value, String issueKey) {
        if (field == null || value == null) {
            throw new IllegalStateException("Issue " + issueKey + ": unknown custom field or no value");
        }
        List<String> values = value instanceof List ? ((List<?>) value).stream().map(String::valueOf)
                .collect(Collectors.toList()) : List.of(String.valueOf(value));
        String[] child = field.getCustomFieldType() instanceof CustomFieldTypes.Cascading && values.size() > 1
                ? new String[] {values.get(1)} : null;
        try {
            return field.hostType().fromInput(field, child != null ? new String[] {values.get(0)}
                    : values.toArray(new String[0]), child);
        } catch (FieldValidationException e) {
            throw new IllegalStateException("Issue " + issueKey + ", " + field + ": " + e.getMessage(), e);
        }
    }

    /** An ISO 8601 date-time or date of the data file; null for null. */
    static Timestamp timestamp(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        return iso.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(iso).atStartOfDay())
                : Timestamp.from(OffsetDateTime.parse(iso).toInstant());
    }

    private void noteNumber(String key) {
        int dash = key.lastIndexOf('-');
        lastNumber.merge(key.substring(0, dash), Integer.parseInt(key.substring(dash + 1)), Math::max);
    }

    private StandinIssue copy(StandinIssue stored) {
        if (stored == null) {
            return null;
        }
        StandinIssue copy = new StandinIssue(stored);
        copy.setAttachments(attachments(copy));
        return copy;
    }

    /**
     * Attachments come from listing the directory each time an issue is copied, not from stored
     * attachment records as in Jira. The MIME type is guessed from the file name, with
     * application/octet-stream when no guess is found, and only the file name and MIME type are
     * provided.
     */
    private List<Attachment> attachments(StandinIssue issue) {
        List<Attachment> result = new ArrayList<>();
        File dir = new File(new File(new File(settings.getHome(), "data/attachments"),
                issue.getProjectObject().getKey()), issue.getKey());
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            for (File f : files) {
                String mime = URLConnection.guessContentTypeFromName(f.getName());
                String mimeType = mime != null ? mime : "application/octet-stream";
                result.add(new Attachment() {
                    @Override
                    public String getFilename() {
                        return f.getName();
                    }

                    @Override
                    public String getMimetype() {
                        return mimeType;
                    }
                });
            }
        }
        return result;
    }

    /** Stores a new issue under the next id and key of its project; answers a copy. */
    synchronized StandinIssue add(StandinIssue issue) {
        StandinIssue stored = new StandinIssue(issue);
        String projectKey = issue.getProjectObject().getKey();
        int number = lastNumber.merge(projectKey, 1, Integer::sum);
        stored.setId(++lastId);
        stored.setKey(projectKey + "-" + number);
        issues.put(stored.getId(), stored);
        LOG.info("Issue created: {} ({}) \"{}\"", stored.getKey(), stored.getIssueType(), stored.getSummary());
        return copy(stored);
    }

    /** Replaces the stored issue of the issue's id; answers a copy. */
    synchronized StandinIssue store(StandinIssue issue) {
        StandinIssue stored = new StandinIssue(issue);
        issues.put(issue.getId(), stored);
        return copy(stored);
    }

    synchronized void storeCustomFieldValue(Long issueId, String fieldId, Object value) {
        StandinIssue stored = issues.get(issueId);
        if (stored != null) {
            stored.putCustomFieldValue(fieldId, value);
            LOG.info("Custom field {} of {} set to '{}'", fieldId, stored.getKey(), value);
        }
    }

    /** Copies of all issues. */
    synchronized List<StandinIssue> all() {
        return issues.values().stream().map(this::copy).collect(Collectors.toList());
    }

    @Override
    public synchronized StandinIssue getIssueObject(Long id) {
        return id == null ? null : copy(issues.get(id));
    }

    @Override
    public synchronized StandinIssue getIssueByCurrentKey(String key) {
        return copy(issues.values().stream().filter(i -> i.getKey().equals(key)).findFirst().orElse(null));
    }

    @Override
    public synchronized StandinIssue getIssueByKeyIgnoreCase(String key) {
        return copy(issues.values().stream().filter(i -> i.getKey().equalsIgnoreCase(key)).findFirst().orElse(null));
    }

    @Override
    public synchronized Collection<Long> getIssueIdsForProject(Long projectId) {
        return issues.values().stream().filter(i -> i.getProjectObject().getId().equals(projectId))
                .map(StandinIssue::getId).collect(Collectors.toList());
    }

    /**
     * Only sets the stored sub-task's parent id and ignores the user. In Jira the parent relation
     * is kept as an issue link of the sub-task link type, but no such link is added to Links here.
     * A sub-task id that is not stored, or a null parent, is silently ignored.
     */
    @Override
    public synchronized void createSubTaskIssueLink(Issue parentIssue, Issue subTask, ApplicationUser user) {
        StandinIssue stored = issues.get(subTask.getId());
        if (stored != null && parentIssue != null) {
            stored.setParentId(parentIssue.getId());
            LOG.info("Sub-task {} linked to parent {}", stored.getKey(), parentIssue.getKey());
        }
    }
}
