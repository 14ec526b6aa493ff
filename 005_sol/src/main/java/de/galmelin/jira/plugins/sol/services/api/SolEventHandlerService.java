/*
 * Contract for passing a Jira issue event to a stored account, shaped by a REST data template and
 * a mode string.
 */
package de.galmelin.jira.plugins.sol.services.api;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.event.issue.IssueEvent;

@PublicApi
public interface SolEventHandlerService {
    
    public void sendEvent(String accountId, String restDataTemplate, IssueEvent event, String modus) throws Exception;

}
