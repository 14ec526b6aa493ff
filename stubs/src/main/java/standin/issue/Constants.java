/** Stand-in host: Jira's constants (issue types, statuses, priorities, resolutions) and event types, seeded from jira-data.json. */
package standin.issue;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import org.springframework.stereotype.Component;
import standin.JiraData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Read-only: the constants as the data file lists them; look-ups by id answer null for an unknown id. */
@Component
public class Constants implements ConstantsManager, IssueTypeManager, StatusManager, PriorityManager, ResolutionManager,
        EventTypeManager {
    private final Map<String, StandinConstant> issueTypes = new LinkedHashMap<>();
    private final Map<String, StandinConstant> statuses = new LinkedHashMap<>();
    private final Map<String, StandinConstant> priorities = new LinkedHashMap<>();
    private final Map<String, StandinConstant> resolutions = new LinkedHashMap<>();
    private final Map<Long, EventType> eventTypes = new LinkedHashMap<>();
    private final String initialStatus;
    private final String defaultPriority;

    public Constants(JiraData data) {
        read(issueTypes, data.issueTypes);
        read(statuses, data.statuses);
        read(priorities, data.priorities);
        read(resolutions, data.resolutions);
        data.eventTypes.forEach(e -> eventTypes.put(e.id, new EventType(e.id, e.name)));
        // Jira takes a new issue's status from the initial step of its workflow. Here one status
        // serves every new issue: the data file's initialStatus, else the first status listed,
        // else null when no status is listed.
        initialStatus = data.initialStatus != null ? data.initialStatus
                : statuses.keySet().stream().findFirst().orElse(null);
        defaultPriority = data.defaultPriority;
    }

    private static Map<String, StandinConstant> read(Map<String, StandinConstant> map, List<JiraData.Constant> list) {
        if (list != null) {
            list.forEach(c -> map.put(c.id, new StandinConstant(c)));
        }
        return map;
    }

    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(issueTypes.values());
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return getAllIssueTypeObjects();
    }

    @Override
    public IssueType getIssueType(String id) {
        return id == null ? null : issueTypes.get(id);
    }

    @Override
    public Status getStatus(String id) {
        return id == null ? null : statuses.get(id);
    }

    @Override
    public Collection<Status> getStatuses() {
        return new ArrayList<>(statuses.values());
    }

    @Override
    public List<Priority> getPriorities() {
        return new ArrayList<>(priorities.values());
    }

    public Priority getPriority(String id) {
        return id == null ? null : priorities.get(id);
    }

    /** The priority of a new issue that names none, null if the data file gives none. */
    public Priority getDefaultPriority() {
        return getPriority(defaultPriority);
    }

    /** The status of a new issue. */
    public Status getInitialStatus() {
        return getStatus(initialStatus);
    }

    @Override
    public Resolution getResolution(String id) {
        return id == null ? null : resolutions.get(id);
    }

    @Override
    public Resolution getResolutionByName(String name) {
        return resolutions.values().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public EventType getEventType(Long id) {
        return id == null ? null : eventTypes.get(id);
    }

    @Override
    public Collection<EventType> getEventTypes() {
        return new ArrayList<>(eventTypes.values());
    }
}
