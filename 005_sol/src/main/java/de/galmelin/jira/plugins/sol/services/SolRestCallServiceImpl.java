/*
 * Exports SolRestCallService to other plugins, forwards each call to SolInternalRestCallService
 * and reduces its result to the response body. Host and port are passed as null, so URLs on the
 * direct route rely on the account's own hostname settings. get and delete pass URL parameters,
 * while post and put do not. A null return covers an unknown or inactive account, a failed token
 * fetch or an unsuccessful call, and exceptions propagate to the caller.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.galmelin.jira.plugins.sol.clients.RestCallResult;
import de.galmelin.jira.plugins.sol.services.api.SolRestCallService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService(SolRestCallService.class)
@JiraComponent
public class SolRestCallServiceImpl implements SolRestCallService {

    private static final Logger LOG = LoggerFactory.getLogger(SolRestCallServiceImpl.class);

    private SolInternalRestCallService internalRestClient;

    @Autowired
    public SolRestCallServiceImpl(final SolInternalRestCallService internalRestClient) {
        this.internalRestClient = internalRestClient;
    }

    @Override
    public String get(final String accountId, final String path, final Map<String, String> params) throws Exception {
        // Null host and port leave the account's hostname, port and context path to shape the
        // direct URL.
        RestCallResult result = this.internalRestClient.get(accountId, null, null, path, params);
        if (result != null && result.isSuccess()) {
            return result.getResponseBody();
        } else {
            // The guard skips building the log text unless trace is on; result may be null at this
            // point.
            if (LOG.isTraceEnabled()) {
                LOG.trace("[TWXC] result: " + result);
            }
            return null;
        }
    }

    @Override
    public String post(final String accountId, final String path, final String json) throws Exception {
        // No URL parameters are sent for post; json becomes the body, or the envelope's Body on
        // the gateway route.
        RestCallResult result = this.internalRestClient.post(accountId, null, null, path, null, json);
        if (result != null && result.isSuccess()) {
            return result.getResponseBody();
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("[TWXC] result: " + result);
            }
            return null;
        }
    }

    @Override
    public String put(final String accountId, final String path, final String json) throws Exception {
        RestCallResult result = this.internalRestClient.put(accountId, null, null, path, null, json);
        if (result != null && result.isSuccess()) {
            return result.getResponseBody();
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("[TWXC] result: " + result);
            }
            return null;
        }
    }

    @Override
    public String delete(final String accountId, final String path, final Map<String, String> params) throws Exception {
        RestCallResult result = this.internalRestClient.delete(accountId, null, null, path, params);
        if (result != null && result.isSuccess()) {
            return result.getResponseBody();
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("[TWXC] result: " + result);
            }
            return null;
        }
    }

    @Override
    public boolean isAccountValid(ApplicationUser user, String accountId) throws Exception {
        // Delegates directly; the license, account status and user match are all checked there.
        return this.internalRestClient.isAccountValid(user, accountId);
    }
}
