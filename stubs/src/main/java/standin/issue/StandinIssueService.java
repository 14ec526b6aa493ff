/** Stand-in host: Jira's IssueService on the in-memory issue store; create, update and transition publish an IssueEvent. */
package standin.issue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection.Reason;
import com.atlassian.jira.workflow.TransitionOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.Users;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Validation is plain: a project and issue type (of the project) and a summary are required, values must name what
 * exists (users, priorities, components and versions of the project, options ...); a sub-task needs a sub-task type
 * and a parent that is no sub-task. Fields not given keep their values. An update that changes nothing fires no
 * event. Transitions are those of the workflow available from the issue's status.
 */
@Component
public class StandinIssueService implements IssueService {
    private static final Logger LOG = LoggerFactory.getLogger(StandinIssueService.class);
    /** System field id to the field name Jira's change log uses. */
    private static final Map<String, String> CHANGE_NAMES = new LinkedHashMap<>();

    static {
        for (String id : new String[] {"summary", "description", "environment", "issuetype", "status", "priority",
                "resolution", "assignee", "reporter", "duedate", "labels"}) {
            CHANGE_NAMES.put(id, id);
        }
        CHANGE_NAMES.put("components", "Component");
        CHANGE_NAMES.put("fixVersions", "Fix Version");
        CHANGE_NAMES.put("versions", "Version");
    }

    private final Issues issues;
    private final Projects projects;
    private final Constants constants;
    private final Fields fields;
    private final Users users;
    private final Workflow workflow;
    private final EventPublisher eventPublisher;

    public StandinIssueService(Issues issues, Projects projects, Constants constants, Fields fields, Users users,
            Workflow workflow, EventPublisher eventPublisher) {
        this.issues = issues;
        this.projects = projects;
        this.constants = constants;
        this.fields = fields;
        this.users = users;
        this.workflow = workflow;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new StandinIssueInputParameters();
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        // The user is not checked in this stub; Jira's IssueService also returns an error, and no
        // issue, when the user may not browse the issue.
        StandinIssue issue = issueKey == null ? null : issues.getIssueByKeyIgnoreCase(issueKey);
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (issue == null) {
            errors.addErrorMessage("The issue " + issueKey + " does not exist.", Reason.NOT_FOUND);
        }
        return new IssueResult(issue, errors);
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters) {
        return validateCreate(user, null, issueInputParameters);
    }

    @Override
    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId,
            IssueInputParameters issueInputParameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        StandinIssue parent = parentId == null ? null : issues.getIssueObject(parentId);
        if (parent == null || parent.getParentId() != null) {
            errors.addErrorMessage("The parent issue with id " + parentId + " does not exist or is a sub-task.",
                    Reason.VALIDATION_FAILED);
            return new CreateValidationResult(null, errors);
        }
        return validateCreate(user, parent, issueInputParameters);
    }

    private CreateValidationResult validateCreate(ApplicationUser user, StandinIssue parent, IssueInputParameters input) {
        StandinIssueInputParameters p = (StandinIssueInputParameters) input;
        SimpleErrorCollection errors = new SimpleErrorCollection();
        StandinIssue issue = new StandinIssue();
        // No create permission of the user is checked in this stub, unlike Jira, which rejects a
        // user who may not create issues in the project.
        StandinProject project = p.getProjectId() == null ? null : projects.getProjectObj(p.getProjectId());
        if (project == null) {
            errors.addError("pid", "You must specify a valid project.");
            return new CreateValidationResult(null, errors);
        }
        issue.setProjectObject(project);
        issue.setStatus(constants.getInitialStatus());
        issue.setPriority(constants.getDefaultPriority());
        issue.setReporter(user);
        issue.setCreator(user);
        apply(issue, p, errors);
        IssueType type = issue.getIssueType();
        if (type == null || !project.getIssueTypes().contains(type)) {
            errors.addError("issuetype", "The issue type selected is invalid.");
        } else if (type.isSubTask() != (parent != null)) {
            errors.addError("issuetype", type.isSubTask()
                    ? "Issue type is a sub-task but parent issue key or id not specified."
                    : "The issue type of a sub-task must be a sub-task issue type.");
        }
        if (parent != null && !parent.getProjectObject().equals(project)) {
            errors.addError("pid", "A sub-task must be in the project of its parent.");
        }
        if (issue.getSummary() == null) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        if (parent != null) {
            issue.setParentId(parent.getId());
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        issue.setCreated(now);
        issue.setUpdated(now);
        issue.getModifiedFields().clear();
        return new CreateValidationResult(errors.hasAnyErrors() ? null : issue, errors);
    }

    @Override
    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        if (!createValidationResult.isValid()) {
            return new IssueResult(null, createValidationResult.getErrorCollection());
        }
        StandinIssue created = issues.add((StandinIssue) createValidationResult.getIssue());
        publish(created, user, null, null, EventType.ISSUE_CREATED_ID);
        return new IssueResult(created, new SimpleErrorCollection());
    }

    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId,
            IssueInputParameters issueInputParameters) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        StandinIssue issue = issues.getIssueObject(issueId);
        if (issue == null) {
            errors.addErrorMessage("The issue with id " + issueId + " does not exist.", Reason.NOT_FOUND);
            return new UpdateValidationResult(null, errors);
        }
        apply(issue, (StandinIssueInputParameters) issueInputParameters, errors);
        if (issue.getSummary() == null) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        return new UpdateValidationResult(issue, errors);
    }

    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        if (!updateValidationResult.isValid()) {
            return new IssueResult(null, updateValidationResult.getErrorCollection());
        }
        return save((StandinIssue) updateValidationResult.getIssue(), user, EventType.ISSUE_UPDATED_ID, false);
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
            IssueInputParameters issueInputParameters, TransitionOptions transitionOptions) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        StandinIssue issue = issues.getIssueObject(issueId);
        if (issue == null) {
            errors.addErrorMessage("The issue with id " + issueId + " does not exist.", Reason.NOT_FOUND);
            return new TransitionValidationResult(null, errors, actionId);
        }
        if (workflow.getAvailable(issue, actionId) == null) {
            errors.addErrorMessage("The workflow operation with action id '" + actionId + "' is not valid for issue "
                    + issue.getKey() + " in status " + issue.getStatus() + ".", Reason.VALIDATION_FAILED);
        }
        apply(issue, (StandinIssueInputParameters) issueInputParameters, errors);
        return new TransitionValidationResult(issue, errors, actionId);
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult transitionValidationResult) {
        if (!transitionValidationResult.isValid()) {
            return new IssueResult(null, transitionValidationResult.getErrorCollection());
        }
        StandinIssue issue = (StandinIssue) transitionValidationResult.getIssue();
        StandinTransition t = workflow.getAvailable(issues.getIssueObject(issue.getId()),
                transitionValidationResult.getActionId());
        if (t == null) {
            SimpleErrorCollection errors = new SimpleErrorCollection();
            errors.addErrorMessage("The transition is no longer available.", Reason.VALIDATION_FAILED);
            return new IssueResult(null, errors);
        }
        issue.setStatus(constants.getStatus(t.getTo()));
        if (t.getResolution() != null) {
            issue.setResolution(constants.getResolution(t.getResolution()));
            issue.setResolutionDate(issue.getResolution() == null ? null : new Timestamp(System.currentTimeMillis()));
        }
        LOG.info("Issue {}: transition {} to {}", issue.getKey(), t, issue.getStatus());
        return save(issue, user, t.getEvent(), true);
    }

    /** Stores the changes of the issue and publishes the event (an update without changes fires none). */
    private IssueResult save(StandinIssue issue, ApplicationUser user, Long eventTypeId, boolean always) {
        StandinIssue before = issues.getIssueObject(issue.getId());
        ChangeLog changeLog = diff(before, issue, user);
        if (changeLog.isEmpty() && !always) {
            return new IssueResult(before, new SimpleErrorCollection());
        }
        issue.setUpdated(new Timestamp(System.currentTimeMillis()));
        StandinIssue saved = issues.store(issue);
        publish(saved, user, null, changeLog, eventTypeId);
        return new IssueResult(saved, new SimpleErrorCollection());
    }

    private ChangeLog diff(StandinIssue before, StandinIssue after, ApplicationUser user) {
        ChangeLog changeLog = new ChangeLog(after.getId(), user == null ? null : user.getKey());
        for (SystemField f : fields.getSystemFields()) {
            String name = CHANGE_NAMES.get(f.getId());
            String oldText = Fields.text(f.getValue(before));
            String newText = Fields.text(f.getValue(after));
            if (name != null && !oldText.equals(newText)) {
                changeLog.add(name, false, oldText.isEmpty() ? null : oldText, newText.isEmpty() ? null : newText);
            }
        }
        for (CustomField cf : fields.getCustomFieldObjects()) {
            StandinCustomField f = (StandinCustomField) cf;
            String oldText = f.asText(before.getCustomFieldValue(f));
            String newText = f.asText(after.getCustomFieldValue(f));
            if (!Objects.equals(oldText, newText)) {
                changeLog.add(f.getName(), true, oldText, newText);
            }
        }
        return changeLog;
    }

    /** Publishes an IssueEvent of the type through the host's event publisher. */
    public void publish(Issue issue, ApplicationUser user, Comment comment, ChangeLog changeLog, Long eventTypeId) {
        IssueEvent event = new IssueEvent(issue, user, comment, null, changeLog, null, eventTypeId);
        EventType type = constants.getEventType(eventTypeId);
        LOG.info("Issue event: {} ({}) on {} by {}", type == null ? "?" : type.getName(), eventTypeId, issue.getKey(),
                user == null ? null : user.getName());
        eventPublisher.publish(event);
    }

    /** Sets the input's values on the issue; what does not fit is an error of its field. */
    private void apply(StandinIssue issue, StandinIssueInputParameters p, SimpleErrorCollection errors) {
        StandinProject project = (StandinProject) issue.getProjectObject();
        for (Map.Entry<String, String[]> e : p.getActionParameters().entrySet()) {
            String field = e.getKey();
            String value = blankToNull(p.get(field));
            switch (field) {
                case "pid":
                    break;
                case "issuetype":
                    IssueType type = constants.getIssueType(value);
                    if (type == null) {
                        errors.addError(field, "The issue type selected is invalid.");
                    } else {
                        issue.setIssueType(type);
                    }
                    break;
                case "summary":
                    issue.setSummary(value);
                    break;
                case "description":
                    issue.setDescription(value);
                    break;
                case "environment":
                    issue.setEnvironment(value);
                    break;
                case "assignee":
                case "reporter":
                    // The value -1 always picks the project lead in this stub; in Jira it asks for
                    // the automatic assignee, which follows the project's default assignee setting
                    // and may leave the issue unassigned.
                    ApplicationUser u = "-1".equals(value) ? users.getUser(project.getLeadUserName()) : user(value);
                    if (value != null && u == null) {
                        errors.addError(field, "User '" + value + "' does not exist.");
                    } else if (field.equals("assignee")) {
                        issue.setAssignee(u);
                    } else {
                        issue.setReporter(u);
                    }
                    break;
                case "priority":
                    if (value != null && constants.getPriority(value) == null) {
                        errors.addError(field, "The priority selected is invalid.");
                    } else {
                        issue.setPriority(value == null ? constants.getDefaultPriority() : constants.getPriority(value));
                    }
                    break;
                case "resolution":
                    if (value != null && constants.getResolution(value) == null && constants.getResolutionByName(value) == null) {
                        errors.addError(field, "The resolution selected is invalid.");
                    } else {
                        issue.setResolution(value == null ? null : constants.getResolution(value) != null
                                ? constants.getResolution(value) : constants.getResolutionByName(value));
                    }
                    break;
                case "duedate":
                    try {
                        java.util.Date due = value == null ? null
                                : CustomFieldTypes.parse(value, DateTimeStyle.DATE_PICKER, DateTimeStyle.ISO_8601_DATE);
                        issue.setDueDate(due == null ? null : new Timestamp(due.getTime()));
                    } catch (FieldValidationException ex) {
                        errors.addError(field, ex.getMessage());
                    }
                    break;
                case "components":
                    List<ProjectComponent> components = new ArrayList<>();
                    for (Long id : ids(e.getValue(), field, errors)) {
                        if (project.findComponent(id) == null) {
                            errors.addError(field, "Component with id '" + id + "' is not in project " + project.getKey() + ".");
                        } else {
                            components.add(project.findComponent(id));
                        }
                    }
                    issue.setComponent(components);
                    break;
                case "fixVersions":
                case "versions":
                    List<Version> versions = new ArrayList<>();
                    for (Long id : ids(e.getValue(), field, errors)) {
                        if (project.findVersion(id) == null) {
                            errors.addError(field, "Version with id '" + id + "' is not in project " + project.getKey() + ".");
                        } else {
                            versions.add(project.findVersion(id));
                        }
                    }
                    if (field.equals("versions")) {
                        issue.setAffectedVersions(versions);
                    } else {
                        issue.setFixVersions(versions);
                    }
                    break;
                case "labels":
                    issue.setLabels(Arrays.stream(e.getValue() == null ? new String[0] : e.getValue())
                            .map(StandinIssueService::blankToNull).filter(Objects::nonNull)
                            .map(l -> StandinIssue.label(l.trim())).collect(Collectors.toSet()));
                    break;
                default:
                    if (field.startsWith("customfield_") && !field.contains(":")) {
                        StandinCustomField cf = fields.getCustomField(field);
                        if (cf == null) {
                            errors.addError(field, "The custom field " + field + " does not exist.");
                            break;
                        }
                        try {
                            issue.setCustomFieldValue(cf, cf.hostType().fromInput(cf, e.getValue(),
                                    p.getActionParameters().get(field + ":1")));
                        } catch (FieldValidationException ex) {
                            errors.addError(field, ex.getMessage());
                        }
                    }
            }
        }
    }

    private ApplicationUser user(String nameOrKey) {
        return nameOrKey == null ? null : users.getUser(nameOrKey) != null ? users.getUser(nameOrKey)
                : users.getUserByKey(nameOrKey);
    }

    private static List<Long> ids(String[] values, String field, SimpleErrorCollection errors) {
        List<Long> ids = new ArrayList<>();
        for (String v : values == null ? new String[0] : values) {
            if (blankToNull(v) != null) {
                try {
                    ids.add(Long.valueOf(v.trim()));
                } catch (NumberFormatException e) {
                    errors.addError(field, "'" + v + "' is no id.");
                }
            }
        }
        return ids;
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }
}
