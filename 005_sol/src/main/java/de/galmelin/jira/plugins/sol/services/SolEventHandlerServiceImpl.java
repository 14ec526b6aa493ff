/*
 * Exposes an issue-event callback entry point to code outside this component and hands every call,
 * arguments unchanged, to SolInternalEventHandlerService.sendEvent.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.galmelin.jira.plugins.sol.services.api.SolEventHandlerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publishing the bean under the interface type is what lets external apps look it up.
 */
@ExportAsService(SolEventHandlerService.class)
@JiraComponent
public class SolEventHandlerServiceImpl implements SolEventHandlerService {

    private static final Logger LOG = LoggerFactory.getLogger(SolEventHandlerServiceImpl.class);


    private final transient SolInternalEventHandlerService internalEventHandlerService;


    /**
     * Constructor of Impl class
     *
     * @param internalEventHandlerService the internal event handler service
     */
    @Autowired
    public SolEventHandlerServiceImpl(final SolInternalEventHandlerService internalEventHandlerService) {
        this.internalEventHandlerService = internalEventHandlerService;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.galmelin.jira.plugins.sol.services.api.SolEventHandlerService#sendEvent(java.lang.String,
     * java.lang.String, com.atlassian.jira.event.issue.IssueEvent, java.lang.String)
     */
    @Override
    public void sendEvent(String accountId, String restDataTemplate, IssueEvent event, String modus) throws Exception {
        LOG.debug("[TWXC]Interface SolEventHandlerService was called from external app");
        // Nothing happens when the account is missing or not ACTIVE; a modus of "sync" (any case)
        // runs the callback now, and anything else, including null, stores it as an event task.
        // Exceptions from the internal service reach the caller unchanged.
        this.internalEventHandlerService.sendEvent(accountId, restDataTemplate, event, modus);
    }
}
