/** Stand-in host: Jira Software's SprintService on the sprints of jira-data.json. */
package standin.issue;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;
import standin.JiraData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Every user sees every sprint. */
@Component
public class Sprints implements SprintService {
    private final List<StandinSprint> sprints = new ArrayList<>();

    public Sprints(JiraData data) {
        data.sprints.forEach(s -> sprints.add(new StandinSprint(s.id, s.name, s.state)));
    }

    /** The sprint of that id, else of that name (ignoring case); null if there is none. */
    public StandinSprint find(String idOrName) {
        if (idOrName == null) {
            return null;
        }
        String s = idOrName.trim();
        return sprints.stream().filter(sp -> sp.getId().toString().equals(s)).findFirst()
                .orElse(sprints.stream().filter(sp -> sp.getName().equalsIgnoreCase(s)).findFirst().orElse(null));
    }

    @Override
    public ServiceOutcome<Set<Sprint>> findSprintsByName(ApplicationUser user, String name, int maxResults,
            boolean caseSensitive) {
        Set<Sprint> found = new LinkedHashSet<>();
        for (StandinSprint s : sprints) {
            if (found.size() < maxResults && (caseSensitive ? s.getName().equals(name) : s.getName().equalsIgnoreCase(name))) {
                found.add(s);
            }
        }
        return new ServiceOutcome<Set<Sprint>>() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Set<Sprint> get() {
                return found;
            }
        };
    }
}
