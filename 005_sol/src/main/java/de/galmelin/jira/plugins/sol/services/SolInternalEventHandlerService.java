package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.beans.SolEventInfo;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.tasks.SolTask;
import de.galmelin.jira.plugins.sol.tasks.SolTaskFactory;
import de.galmelin.jira.plugins.sol.tasks.SolTaskHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Maps Jira issue events to stored event handlers. Each handler runs at once ("sync") or is stored
 * as an event task.
 */
@JiraComponent
public class SolInternalEventHandlerService {
    private static final Logger LOG = LoggerFactory.getLogger(SolInternalEventHandlerService.class);

    private final transient SolEntityService entityService;
    private final transient SolInternalRestCallService internalRestCallService;

    /**
     * Instantiates a new SolInternalEventHandlerService.
     *
     * @param entityService the entityService
     * @param internalRestCallService the internalRestCallService
     */
    @Autowired
    public SolInternalEventHandlerService(final SolEntityService entityService, final SolInternalRestCallService internalRestCallService) {
        this.entityService = entityService;
        this.internalRestCallService = internalRestCallService;
    }


    /**
     * get entity service
     *
     *  @return the entity service
     */
    public SolEntityService getEntityService(){
        return entityService;
    }

    /**
     * get internal rest call service
     *
     * @return the internal rest call service
     */
    public SolInternalRestCallService getInternalRestCallService(){
        return internalRestCallService;
    }


    /**
     * Method to execute event handlers
     *
     * @param accountId the account id
     * @param solEventHandler the sol event handler
     * @param issueId the issue id
     * @param data the sol event data
     * @param timestamp the timestamp
     * @throws SolException if execution fails
     */
    public void handleEventTask(final String accountId,
                                @Nonnull final SolEventHandler solEventHandler,
                                final long issueId,
                                final String data,
                                final Timestamp timestamp)
            throws SolException {
        // The check is case-insensitive and null-safe. Any modus other than "sync", including null
        // or empty, takes the async branch.
        if (StringUtils.equalsIgnoreCase(solEventHandler.getModus(), "sync")) {
            LOG.trace("[TWXC]executing in SYNC mode: " + solEventHandler.getCustomerRef());
            try {
                final SolActivityPattern activityPattern = solEventHandler.getActivityPattern();
                final SolTask task = SolTaskFactory.getTask(activityPattern);
                LOG.trace("[TWXC]initializing task");
                task.initialize(accountId, data, getInternalRestCallService());
                LOG.trace("[TWXC]executing task");
                final boolean resultOk = task.execute();
                if (resultOk) {
                    LOG.trace("[TWXC]task successful");
                } else {
                    LOG.trace("[TWXC]task failed");
                    // A task that returns false or throws is stored as an event task, the same
                    // record the async branch writes, so the work is not dropped.
                    getEntityService().getEventTaskDao().create(solEventHandler.getID(), issueId, data, timestamp);
                }
            } catch (Exception e) {
                LOG.error("[TWXC]handler: " + solEventHandler.getID() + " failed for issue: " + issueId, e);
                getEntityService().getEventTaskDao().create(solEventHandler.getID(), issueId, data, timestamp);
            }
        } else {
            LOG.trace("[TWXC]executing in ASYNC mode: " + solEventHandler.getCustomerRef());
            getEntityService().getEventTaskDao().create(solEventHandler.getID(), issueId, data, timestamp);
        }
    }

    /**
     * Method to handle all executions of event handlers
     *
     * @param event the issue event
     */
    public void handleIssueEvent(final IssueEvent event) {
        // One event can yield two patterns, the main one plus ATTACHMENTCHANGED. Handlers are
        // looked up separately for each pattern.
        final SolEventInfo solEventInfo = SolTaskHelper.getEventInfo(event);
        LOG.debug("[TWXC]solEventInfo: " + solEventInfo);
        final List<SolEventPattern> eventPatterns = getEventPatterns(solEventInfo);
        LOG.debug("[TWXC]eventPatterns: " + eventPatterns.size());
        for (SolEventPattern eventPattern : eventPatterns) {
            // This guard keeps the params map and the event's toString from being built unless
            // debug logging is on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TWXC]event eventTypeId: " + solEventInfo.getEventTypeId());
                final Map<String, Object> params = event.getParams();
                LOG.debug("[TWXC]event params: " + params);
                LOG.debug("[TWXC]projectKey: " + solEventInfo.getProjectKey());
                LOG.debug("[TWXC]issueTypeId: " + solEventInfo.getIssueTypeId());
                LOG.debug("[TWXC]eventPattern: " + eventPattern);
                LOG.debug("[TWXC]received issue event " + event);
                LOG.debug("[TWXC]event time" + solEventInfo.getTime());
            }
            final SolEventHandler[] solEventHandlers = getSolEventHandlers(eventPattern, solEventInfo);
            // Null means the lookup threw, and the error was already logged. That pattern is
            // skipped and the next one still runs.
            if (solEventHandlers != null) {
                LOG.debug("[TWXC]found " + solEventHandlers.length + " eventhandlers");
                for (SolEventHandler solEventHandler : solEventHandlers) {
                    // This catch is per handler, so one failing handler does not stop the rest.
                    // Only SolException is caught; other exceptions escape and end the whole loop.
                    try{
                        evaluateHandler(solEventHandler, solEventInfo);
                    } catch (SolException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }
    }


    /**
     * Method to execute the event handler.
     *
     * @param solEventHandler the sol event handler
     * @param solEventInfo the sol event info
     * @throws SolException, if the handler breaks the task
     */
    public void evaluateHandler(@Nonnull final SolEventHandler solEventHandler, SolEventInfo solEventInfo) throws SolException {
        final String accountId = solEventHandler.getAccountId();
        final SolAccount account = getEntityService().getAccountDao().findByAccountId(accountId);
        // A handler whose account is missing or not ACTIVE is skipped without logging.
        if ((account != null) && (account.getStatus() == SolAccountStatus.ACTIVE)) {
            final String data = SolTaskHelper.prepareData(accountId, solEventHandler.getData(), solEventInfo);
            handleEventTask(accountId, solEventHandler, solEventInfo.getIssue().getId(), data, solEventInfo.getTimestamp());
        }
    }

    /**
     * Method to execute the callback event
     *
     * @param accountId the account id
     * @param restDataTemplate the rest data template
     * @param event the issue event
     * @param modus the modus 'sync' | 'async'
     * @throws SolException if event will not be executed
     */
    public void sendEvent(String accountId, String restDataTemplate, IssueEvent event, String modus) throws SolException {
        final SolEventInfo solEventInfo = SolTaskHelper.getEventInfo(event);

        if (LOG.isDebugEnabled()) {
            LOG.debug("[TWXC]event eventTypeId: " + solEventInfo.getEventTypeId());
            final Map<String, Object> params = event.getParams();
            LOG.debug("[TWXC]event params: " + params);
            LOG.debug("[TWXC]projectKey: " + solEventInfo.getProjectKey());
            LOG.debug("[TWXC]issueTypeId: " + solEventInfo.getIssueTypeId());
            LOG.debug("[TWXC]received issue event " + event);
            LOG.debug("[TWXC]event time" + solEventInfo.getTime());
        }

        // An external callback for an unknown or inactive account is dropped silently, just as in
        // evaluateHandler.
        final SolAccount account = getEntityService().getAccountDao().findByAccountId(accountId);
        if ((account != null) && (account.getStatus() == SolAccountStatus.ACTIVE)) {
            final String data = SolTaskHelper.prepareData(accountId, restDataTemplate, solEventInfo);
            createCallbackTaskFromExternalSource(accountId, solEventInfo.getIssue().getId(), data, solEventInfo.getTimestamp(), modus);
        }
    }

    /**
     * Method to execute a callback event
     *
     * @param accountId the account id
     * @param issueId the issue id
     * @param data the sol event data
     * @param timestamp the timestamp
     * @param modus the modus 'sync' | 'async'
     * @throws SolException if execution fails
     */
    private void createCallbackTaskFromExternalSource(
            final String accountId, final Long issueId, final String data, final Timestamp timestamp, String modus)
            throws SolException {
        if (StringUtils.equalsIgnoreCase(modus, "sync")) {
            LOG.trace("[TWXC]executing in SYNC mode: callback for external app");
            try {
                // External callbacks always use the CALLBACK activity pattern, since no stored
                // handler supplies one.
                final SolTask task = SolTaskFactory.getTask(SolActivityPattern.CALLBACK);
                LOG.trace("[TWXC]initializing task");
                task.initialize(accountId, data, getInternalRestCallService());
                LOG.trace("[TWXC]executing task");
                final boolean resultOk = task.execute();
                if (resultOk) {
                    LOG.trace("[TWXC]task successful");
                } else {
                    LOG.trace("[TWXC]task failed");
                    // There is no stored handler for an external callback, so -1 is passed as the
                    // handler id here, in the catch below and in the async branch.
                    getEntityService().getEventTaskDao().create(-1, issueId, data, timestamp);
                }
            } catch (Exception e) {
                LOG.error("[TWXC]createCallbackTaskFromExternalSource failed for issue: " + issueId, e);
                getEntityService().getEventTaskDao().create(-1, issueId, data, timestamp);
            }

        } else {
            LOG.trace("[TWXC]executing in ASYNC mode: callback for external app");
            // In async mode the callback is only stored. Nothing is sent here.
            getEntityService().getEventTaskDao().create(-1, issueId, data, timestamp);
        }
    }


    /**
     * Gets sol event handlers.
     *
     * @param eventPattern the event pattern
     * @param solEventInfo the sol event info
     * @return the sol event handlers
     */
    public SolEventHandler[] getSolEventHandlers(final SolEventPattern eventPattern, SolEventInfo solEventInfo) {
        // This stays null if findByParams throws. handleIssueEvent takes null to mean no handlers
        // for this pattern.
        SolEventHandler[] solEventHandlers = null;
        try {
            solEventHandlers = entityService.getEventHandlerDao().findByParams(solEventInfo.getProjectKey(),
                    solEventInfo.getIssueTypeId(), eventPattern, solEventInfo.getEventTypeId().toString());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return solEventHandlers;
    }

    /**
     * Gets event patterns.
     *
     * @param solEventInfo the sol event info
     * @return the event patterns
     */
    public List<SolEventPattern> getEventPatterns(final SolEventInfo solEventInfo) {
        final List<SolEventPattern> eventPatterns = new ArrayList<>();
        // ISSUEUPDATED is the fallback for any event type id not matched below. Exactly one main
        // pattern is always added.
        SolEventPattern eventPattern = SolEventPattern.ISSUEUPDATED;
        if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_CREATED_ID)) {
            eventPattern = SolEventPattern.ISSUECREATED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_DELETED_ID)) {
            eventPattern = SolEventPattern.ISSUEDELETED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_WORKLOGGED_ID)) {
            eventPattern = SolEventPattern.WORKLOGCREATED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_WORKLOG_UPDATED_ID)) {
            eventPattern = SolEventPattern.WORKLOGUPDATED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_WORKLOG_DELETED_ID)) {
            eventPattern = SolEventPattern.WORKLOGDELETED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_COMMENTED_ID)) {
            eventPattern = SolEventPattern.COMMENTCREATED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_COMMENT_EDITED_ID)) {
            eventPattern = SolEventPattern.COMMENTUPDATED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_COMMENT_DELETED_ID)) {
            eventPattern = SolEventPattern.COMMENTDELETED;
        } else if (solEventInfo.getEventTypeId().equals(EventType.ISSUE_MOVED_ID)) {
            eventPattern = SolEventPattern.ISSUEMOVED;
        }
        eventPatterns.add(eventPattern);

        // ATTACHMENTCHANGED is only ever added after a main pattern. The list therefore always
        // holds one or two entries.
        if (solEventInfo.getHasAttachmentChange()) {
            eventPatterns.add(SolEventPattern.ATTACHMENTCHANGED);
        }
        return eventPatterns;
    }
}
