/*
 * Static helpers that find and run workflow transitions on an issue for a given user. Transitions
 * are located among the actions IssueWorkflowManager reports as available, either by name (exact,
 * then by prefix) or by the status they lead to. These lookups signal failure with -1.
 * performTransition turns a name into an action id, validates the transition through IssueService,
 * runs it, and wraps the outcome in a WorkflowResult that carries the resulting issue or the error
 * collection. Jira services are fetched from ComponentAccessor on every call, so nothing is kept
 * between calls.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class which simplifies the execution of {@link IssueService#transition(ApplicationUser, TransitionValidationResult)}.
 *
 */
public class WorkflowUtils
{
    private static final Logger LOG = LoggerFactory.getLogger(WorkflowUtils.class);

    /** This is just a utility class, so we hide the constructor */
    private WorkflowUtils()
    {
    }

    /**
     * @param issue
     * @param actionName
     * @param user
     * @return -1 if not such action is found
     */
    public static int getActionId(final Issue issue, final String actionName, final ApplicationUser user)
    {
        // Uses the default transition options and no prefix fallback.
        return getActionId(issue, actionName, user, TransitionOptions.defaults());
    }

    /**
     * 
     * @param issue
     * @param actionName
     * @param user
     * @param transitionOptions
     * @return -1 if not such action is found
     */
    public static int getActionId(final Issue issue, final String actionName, final ApplicationUser user,
            final TransitionOptions transitionOptions)
    {
        // A null prefix disables the prefix pass, so only a name equal to the transition name
        // (trimmed, ignoring case) finds an action.
        return getActionId(issue, actionName, null, user, transitionOptions);
    }

    /**
     * Determines the action id of the transition with the given <code>actionName</code> on the given <code>issue</code>. The matching is done case insensitively and
     * if no match is found, the <code>actionPrefix</code> is used instead.
     *
     * @param issue
     * @param actionName
     * @param actionPrefix
     * @param user
     * @param transitionOptions
     * @return -1 if not such action is found
     */
    public static int getActionId(final Issue issue, final String actionName, final String actionPrefix, final ApplicationUser user,
            final TransitionOptions transitionOptions)
    {
        LOG.debug("[TWXC][getActionId] issue=" + issue + " actionName=" + actionName + " actionPrefix=" + actionPrefix);
        // Fetched once and scanned up to twice: first for an exact name, then for a prefix.
        final Collection<ActionDescriptor> actionDescriptors = getAvailableActions(issue, user, transitionOptions);
        // A blank name skips the exact pass and goes straight to the prefix pass.
        if (StringUtils.isNotBlank(actionName))
        {
            final String actionNameTrimmed = actionName.trim();
            for (ActionDescriptor actionDescriptor : actionDescriptors)
            {
                LOG.trace("[TWXC][getActionId] name={} id={}", actionDescriptor.getName(), actionDescriptor.getId());
                // Both sides are trimmed, so "start progress " matches a transition named "Start
                // Progress".
                if (StringUtils.equalsIgnoreCase(actionNameTrimmed, StringUtils.trim(actionDescriptor.getName())))
                {
                    return actionDescriptor.getId();
                }
            }
        }

        // Reached only when the exact pass found nothing. Example: actionName "Begin" and prefix
        // "Start", with "Start Progress" and "Start Review" available, returns whichever of those
        // the available actions list first.
        if (StringUtils.isNotBlank(actionPrefix))
        {
            final String actionPrefixTrimmed = actionPrefix.trim();
            for (ActionDescriptor actionDescriptor : actionDescriptors)
            {
                LOG.trace("[TWXC][getActionId] name={} id={}", actionDescriptor.getName(), actionDescriptor.getId());
                if (StringUtils.startsWithIgnoreCase(StringUtils.trim(actionDescriptor.getName()), actionPrefixTrimmed))
                {
                    return actionDescriptor.getId();
                }
            }
        }

        // -1 when neither pass matched or when both name and prefix are blank. performTransition
        // treats any id at or below zero as no transition.
        return -1;
    }

    /**
     * Finds a transition by where it leads. For each available action in order, the workflow's
     * next status for that action is looked up and compared with the target by name or id; the
     * first match wins and -1 means no action leads there.
     */
    public static int getActionIdForTargetStatus(final Issue issue, final ApplicationUser user, final String targetStatusNameOrId, final TransitionOptions transitionOptions)
    {
        LOG.debug("[TWXC][getActionIdForTargetStatus] issue={} targetStatus={}", issue, targetStatusNameOrId);

        WorkflowManager workflowManager = getWorkflowManager();
        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
        Collection<ActionDescriptor> actionDescriptors = getAvailableActions(issue, user, transitionOptions);
        for (final ActionDescriptor actionDescriptor : actionDescriptors)
        {
            String nextStatusId = workflowManager.getNextStatusIdForAction(issue, actionDescriptor.getId());
            Status nextStatus = constantsManager.getStatus(nextStatusId);
            // An action whose next status id has no Status is logged and skipped instead of
            // failing the search.
            if (nextStatus != null)
            {
                LOG.trace("[TWXC][getActionIdForTargetStatus] action name=" + actionDescriptor.getName() + " id=" + actionDescriptor.getId() + " nextStatus=" + nextStatus.getName());
                if (matches(nextStatus, targetStatusNameOrId))
                    return actionDescriptor.getId();
            }
            else
            {
                LOG.warn("[TWXC][getActionIdForTargetStatus] Could not find the target status with ID {}", nextStatusId);
            }
        }

        return -1;
    }

    private static boolean matches(final Status status, final String statusNameOrId)
    {
        // The name comparison trims both sides and ignores case, while the id comparison trims
        // only the given value. For example, the target " in progress" matches a status named "In
        // Progress", and "10001 " matches a status with id "10001".
        return status != null && (StringUtils.equalsIgnoreCase(StringUtils.trim(status.getName()), StringUtils.trim(statusNameOrId)) || StringUtils.equalsIgnoreCase(status.getId(), StringUtils.trim(statusNameOrId)));
    }

    public static Collection<ActionDescriptor> getAvailableActions(final Issue issue, final ApplicationUser user)
    {
        return getAvailableActions(issue, user, TransitionOptions.defaults());
    }

    public static Collection<ActionDescriptor> getAvailableActions(final Issue issue, final ApplicationUser user, final TransitionOptions transitionOptions)
    {
        // Only actions available to the user under these options are returned, so every lookup
        // above is limited to them.
        return getIssueWorkflowManager().getAvailableActions(issue, transitionOptions, user);
    }

    public static IssueInputParameters getNewIssueInputParameters()
    {
        // A fresh, empty parameter set, used by the short performTransition overloads that carry
        // no field values.
        return getIssueService().newIssueInputParameters();
    }

    public static WorkflowResult performTransition(final Issue issue, final String actionName, final ApplicationUser user)
    {
        IssueInputParameters inputParams = getNewIssueInputParameters();
        TransitionOptions transitionOptions = TransitionOptions.defaults();
        // Runs with default options and empty input parameters.
        return performTransition(issue, actionName, user, inputParams, transitionOptions);
    }

    public static WorkflowResult performTransition(final Issue issue, final int actionId, final ApplicationUser user)
    {
        IssueInputParameters inputParams = getNewIssueInputParameters();
        TransitionOptions transitionOptions = TransitionOptions.defaults();
        return performTransition(issue, actionId, user, inputParams, transitionOptions);
    }

    /**
     * performs a transition based on the name of the transition
     *
     * @param issue
     * @param actionName
     * @param user
     * @param inputParams
     * @param transitionOptions
     * @return
     */
    public static WorkflowResult performTransition(final Issue issue, final String actionName, final ApplicationUser user, final IssueInputParameters inputParams,
            final TransitionOptions transitionOptions)
    {
        LOG.debug("[TWXC][performTransition] performing: {} on issue: {}", actionName, issue.getKey());
        // A name that matches nothing gives -1 here. The id overload then reports
        // TRANSITION_NOT_AVAILABLE without calling IssueService.
        final int actionId = getActionId(issue, actionName, user, transitionOptions);
        return performTransition(issue, actionId, user, inputParams, transitionOptions);
    }

    /**
     * Performs a transition based on the id of the transition
     * 
     * @param issue
     * @param actionId
     * @param user
     * @param inputParams
     * @param transitionOptions
     * @return
     */
    public static WorkflowResult performTransition(final Issue issue, final int actionId, final ApplicationUser user, final IssueInputParameters inputParams,
            final TransitionOptions transitionOptions)
    {
        LOG.debug("[TWXC][performTransition] performing action with ID: {} on issue: {}", actionId, issue.getKey());

        // Ids of zero or below are taken as no action, which covers the -1 returned by the
        // lookups.
        if (actionId <= 0)
        {
            return WorkflowResult.noTransition();
        }
        final IssueService.TransitionValidationResult transitionValidationResult;
        final IssueService issueService = getIssueService();
        // Validation must come first, because IssueService.transition takes the validation result.
        // A failed validation stops here with TRANSITION_VALIDATION_ERROR, and transition is never
        // called.
        transitionValidationResult = issueService.validateTransition(user, issue.getId(), actionId, inputParams, transitionOptions);
        if (!transitionValidationResult.isValid())
        {
            logErrorCollection(transitionValidationResult.getErrorCollection());
            return WorkflowResult.validationError(transitionValidationResult.getErrorCollection());
        }
        // A failure here is reported as TRANSITION_ERROR, kept apart from a validation failure so
        // that callers can tell which step failed.
        final IssueService.IssueResult transitionResult = issueService.transition(user, transitionValidationResult);
        if (!transitionResult.isValid())
        {
            logErrorCollection(transitionResult.getErrorCollection());
            return WorkflowResult.transitionError(transitionResult.getErrorCollection());
        }
        // Only a success carries the updated issue returned by IssueService.
        return WorkflowResult.success(transitionResult.getIssue());

    }

    private static void logErrorCollection(final ErrorCollection errorCollection)
    {
        // Writes each reason, message and field error as a separate warning; a null collection
        // logs nothing.
        if (errorCollection != null)
        {
            for (final ErrorCollection.Reason error : errorCollection.getReasons())
                LOG.warn("[TWXC]Reason: {}", error);
            for (final String error : errorCollection.getErrorMessages())
                LOG.warn("[TWXC]ErrorMessage: {}", error);
            for (final Map.Entry<String, String> error : errorCollection.getErrors().entrySet())
                LOG.warn("[TWXC]Error: {}", error);
        }
    }

    /**
     * Immutable outcome of the id-based performTransition. result says which step ended it, issue
     * is set only for SUCCESS, and errorCollection is set only for the two error kinds; instances
     * come from the static factories.
     */
    public static final class WorkflowResult
    {
        private final WorkflowResultEnum result;
        private final MutableIssue issue;
        private final ErrorCollection errorCollection;

        private WorkflowResult(final WorkflowResultEnum result, final MutableIssue issue, final ErrorCollection errorCollection)
        {
            this.result = result;
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public static WorkflowResult success(final MutableIssue issue)
        {
            return new WorkflowResult(WorkflowResultEnum.SUCCESS, issue, null);
        }

        public static WorkflowResult noTransition()
        {
            return new WorkflowResult(WorkflowResultEnum.TRANSITION_NOT_AVAILABLE, null, null);
        }

        public static WorkflowResult validationError(final ErrorCollection errorCollection)
        {
            return new WorkflowResult(WorkflowResultEnum.TRANSITION_VALIDATION_ERROR, null, errorCollection);
        }

        public static WorkflowResult transitionError(final ErrorCollection errorCollection)
        {
            return new WorkflowResult(WorkflowResultEnum.TRANSITION_ERROR, null, errorCollection);
        }

        public boolean isValid()
        {
            return WorkflowResultEnum.SUCCESS.equals(result);
        }

        public boolean isResult(final WorkflowResultEnum result)
        {
            // Identity comparison is enough for enum constants.
            return (this.result == result);
        }

        public WorkflowResultEnum getResult()
        {
            return result;
        }

        public MutableIssue getIssue()
        {
            return issue;
        }

        public ErrorCollection getErrorCollection()
        {
            return errorCollection;
        }

        public String getErrorsAsString()
        {
            // TRANSITION_NOT_AVAILABLE has a fixed text. SUCCESS carries no error collection, so
            // it yields an empty string.
            if (isResult(WorkflowResultEnum.TRANSITION_NOT_AVAILABLE))
                return "The transition is not available";
            else if (errorCollection == null)
            {
                return "";
            }
            // Appends messages, then field errors, then reasons. Example: messages "A" and "B"
            // plus the error summary=required give "A\nB\nsummary = required\n\n". Any reasons are
            // appended after that, joined by newlines with no trailing newline.
            final StringBuilder stringBuilder = new StringBuilder();
            @SuppressWarnings("unchecked")
            final Collection<String> errorMessages = errorCollection.getErrorMessages();
            if (CollectionUtils.isNotEmpty(errorMessages))
            {
                stringBuilder.append(StringUtils.join(errorMessages, "\n"));
                stringBuilder.append("\n");
            }
            @SuppressWarnings("unchecked")
            final Map<String, String> errors = errorCollection.getErrors();
            if (MapUtils.isNotEmpty(errors))
            {
                for (final Map.Entry<String, String> error : errors.entrySet())
                    stringBuilder.append(error.getKey() + " = " + error.getValue() + "\n");
                stringBuilder.append("\n");
            }
            @SuppressWarnings("unchecked")
            final Set<ErrorCollection.Reason> reasons = errorCollection.getReasons();
            if (CollectionUtils.isNotEmpty(reasons))
            {
                stringBuilder.append(StringUtils.join(reasons, "\n"));
            }

            return stringBuilder.toString();
        }
    }

    /**
     * One value for each exit of the id-based performTransition: success, no usable action id,
     * failed validation and failed transition.
     */
    public static enum WorkflowResultEnum
    {
        SUCCESS,
        TRANSITION_NOT_AVAILABLE,
        TRANSITION_VALIDATION_ERROR,
        TRANSITION_ERROR
    }

    /**
     * Looked up on each call, like the two manager getters below, so nothing is cached in this
     * class.
     */
    public static IssueService getIssueService()
    {
        return ComponentAccessor.getIssueService();
    }

    public static IssueWorkflowManager getIssueWorkflowManager()
    {
        return ComponentAccessor.getComponentOfType(IssueWorkflowManager.class);
    }

    public static WorkflowManager getWorkflowManager()
    {
        return ComponentAccessor.getWorkflowManager();
    }
}
