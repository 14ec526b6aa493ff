/** Stand-in for Jira Software's (GreenHopper) SprintService (API type; only the members the plug-ins call). */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface SprintService
{
    /** The sprints named {@code name} that {@code user} can see, at most {@code maxResults}. */
    ServiceOutcome<Set<Sprint>> findSprintsByName(ApplicationUser user, String name, int maxResults, boolean caseSensitive);
}
