/*
 * Builds the value of a sprint custom field on IssueInputParameters when an issue is created or
 * updated. updateIssueInputParameters decides between keeping only the issue's closed sprints and
 * putting a named sprint in front of them. The private helpers read the current field value
 * through CustomFieldManager and turn sprints into the ID strings the field input takes. Sprints
 * are looked up by name through SprintService; getSprintByName is also public for callers that
 * only need the sprint. The class holds no state beyond its two injected services.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SprintHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(SprintHelper.class);
    public static final String SPRINT_FIELD_KEY = "com.pyxis.greenhopper.jira:gh-sprint";

    @ComponentImport
    private final SprintService sprintService;

    @ComponentImport
    private final CustomFieldManager customFieldManager;

    @Autowired
    public SprintHelper(final SprintService sprintService, final CustomFieldManager customFieldManager)
    {
        this.sprintService = sprintService;
        this.customFieldManager = customFieldManager;
    }

    public void updateIssueInputParameters(final ApplicationUser user, final Issue issue, final String fieldId, final IssueInputParameters inputParameters,
            final String sprintName)
    {
        // Sub-tasks are skipped entirely, so inputParameters is left untouched for them.
        if (issue != null && issue.getIssueType() != null && issue.getIssueType().isSubTask())
            return;

        // With an existing issue and no sprint name, the field is rewritten to hold just the
        // issue's closed sprints, so any open or future sprint is dropped. When issue is null and
        // the name is blank, the else branch runs, but getSprintByName returns null for a blank
        // name, so nothing is added.
        if (issue != null && StringUtils.isBlank(sprintName))
        {
            final List<Sprint> existingSprints = getExistingClosedSprints(issue, fieldId);
            inputParameters.addCustomFieldValue(fieldId, getSprintsInFieldFormat(existingSprints));
        }
        else
        {
            final Sprint sprint = getSprintByName(user, sprintName);
            if (sprint != null)
            {
                // A closed sprint is only logged. The field is not set, so the issue keeps
                // whatever the input parameters already held.
                if (sprint.isClosed())
                {
                    LOG.error("The sprint " + sprintName + " is already closed");
                    return;
                }
                // Example: an issue in closed sprint 10 and active sprint 12, given a name that
                // resolves to sprint 15, gets ["15", "10"]. The active sprint 12 is replaced.
                final List<Sprint> sprintsToSave = appendToExistingSprints(issue, sprint, fieldId);
                inputParameters.addCustomFieldValue(fieldId, getSprintsInFieldFormat(sprintsToSave));
            }
        }
    }

    private List<Sprint> getExistingClosedSprints(final Issue issue, final String fieldId)
    {
        if (issue == null)
            return Collections.emptyList();
        else
        {
            final CustomField sprintField = getSprintField(fieldId);
            if (sprintField == null)
                return Collections.emptyList();
            // The raw field value is cast to a sprint collection; a null value yields an empty
            // list.
            final Collection<Sprint> existingSprints = (Collection<Sprint>) sprintField.getValue(issue);
            if (existingSprints == null)
                return Collections.emptyList();
            else
                return existingSprints.stream().filter(Sprint::isClosed).collect(Collectors.toList());
        }
    }

    private CustomField getSprintField(final String fieldId)
    {
        // A blank field id yields null, which the caller turns into an empty list instead of doing
        // a lookup.
        if (StringUtils.isNotBlank(fieldId))
            return customFieldManager.getCustomFieldObject(fieldId);
        else
            return null;
    }

    private String[] getSprintsInFieldFormat(final List<Sprint> sprintsToSave)
    {
        // An empty list yields an empty array.
        return sprintsToSave.stream().map(sprint -> sprint.getId().toString()).toArray(String[]::new);
    }

    /**
     * appends the given <code>sprint</code> and existing sprints for the given <code>issue</code>
     */
    private List<Sprint> appendToExistingSprints(final Issue issue, final Sprint sprint, final String fieldId)
    {
        // sum up existing sprints and that sprint that will be changed
        if (issue != null)
        {
            final List<Sprint> existingSprints = getExistingClosedSprints(issue, fieldId);
            // The new sprint goes first, followed by the closed sprints in the order the field
            // returned them.
            return ImmutableList.<Sprint> builder().add(sprint).addAll(existingSprints).build();
        }
        else
            return ImmutableList.<Sprint> builder().add(sprint).build();
    }

    public Sprint getSprintByName(final ApplicationUser user, final String sprintName)
    {
        if (StringUtils.isNotBlank(sprintName))
        {
            // Only a valid outcome with a non-empty set is used. An invalid outcome, an empty set
            // or a blank name all give null.
            final ServiceOutcome<Set<Sprint>> serviceOutcome = sprintService.findSprintsByName(user, sprintName, 1, false);
            if (serviceOutcome.isValid())
            {
                final Set<Sprint> sprints = serviceOutcome.get();
                if (!sprints.isEmpty())
                    return sprints.iterator().next();
            }
        }
        return null;
    }
}
