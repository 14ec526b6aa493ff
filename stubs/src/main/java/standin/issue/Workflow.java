/** Stand-in host: Jira's workflow (IssueWorkflowManager, WorkflowManager): the transitions of jira-data.json, one workflow for every issue. */
package standin.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import org.springframework.stereotype.Component;
import standin.JiraData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Every user may take every transition available from the issue's status. */
@Component
public class Workflow implements IssueWorkflowManager, WorkflowManager {
    private final List<StandinTransition> transitions = new ArrayList<>();

    public Workflow(JiraData data) {
        data.transitions.forEach(t -> transitions.add(new StandinTransition(t)));
    }

    /** The transition of that id available from the issue's status, null if there is none. */
    public StandinTransition getAvailable(Issue issue, int actionId) {
        return available(issue).stream().filter(t -> t.getId() == actionId).findFirst().orElse(null);
    }

    private List<StandinTransition> available(Issue issue) {
        String status = issue == null || issue.getStatus() == null ? null : issue.getStatus().getId();
        return transitions.stream().filter(t -> t.isFrom(status)).collect(Collectors.toList());
    }

    @Override
    public Collection<ActionDescriptor> getAvailableActions(Issue issue, TransitionOptions transitionOptions,
            ApplicationUser user) {
        return new ArrayList<>(available(issue));
    }

    @Override
    public String getNextStatusIdForAction(Issue issue, int actionId) {
        StandinTransition t = getAvailable(issue, actionId);
        if (t == null) {
            t = transitions.stream().filter(x -> x.getId() == actionId).findFirst().orElse(null);
        }
        return t == null ? null : t.getTo();
    }
}
