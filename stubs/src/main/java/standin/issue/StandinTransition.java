/** Stand-in host: a workflow transition of the data file (OSWorkflow's ActionDescriptor). */
package standin.issue;

import com.atlassian.jira.event.type.EventType;
import com.opensymphony.workflow.loader.ActionDescriptor;
import standin.JiraData;

import java.util.ArrayList;
import java.util.List;

public class StandinTransition implements ActionDescriptor {
    private final int id;
    private final String name;
    private final List<String> from;
    private final String to;
    private final Long event;
    private final String resolution;

    StandinTransition(JiraData.Transition t) {
        this.id = t.id;
        this.name = t.name;
        this.from = new ArrayList<>(t.from);
        this.to = t.to;
        this.event = t.event != null ? t.event : EventType.ISSUE_GENERICEVENT_ID;
        this.resolution = t.resolution;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Whether the transition can be taken from the status (no "from" statuses: from every status). */
    public boolean isFrom(String statusId) {
        return from.isEmpty() || from.contains(statusId);
    }

    /** The id of the status it leads to. */
    public String getTo() {
        return to;
    }

    /** The id of the event type it fires. */
    public Long getEvent() {
        return event;
    }

    /** The resolution id it sets, "" to clear the resolution, null to leave it. */
    public String getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
