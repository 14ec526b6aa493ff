/*
 * Reads a remote call's host, port, path, HTTP method and body from a JSON string in initialize,
 * then sends that call through the rest service passed in args when execute runs, reporting
 * success as a boolean. initialize must run before execute, because execute reads only the fields
 * that initialize fills.
 */
package de.galmelin.jira.plugins.sol.tasks.impl;

import com.atlassian.jira.util.json.JSONObject;

import de.galmelin.jira.plugins.sol.clients.RestCallResult;
import de.galmelin.jira.plugins.sol.services.SolInternalRestCallService;
import de.galmelin.jira.plugins.sol.tasks.SolTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolCallBackTask implements SolTask {
    
    private static final Logger LOG = LoggerFactory.getLogger(SolCallBackTask.class);
    
    private SolInternalRestCallService restClient;
    
    private String host;
    private String port;
    private String path;
    private String method;
    private String body;
    private String accountId;
    
    @Override
    public void initialize(String accountId, String data, Object...args) throws Exception {
        LOG.debug("[TWXC]initializing...");
        
        JSONObject json = new JSONObject(data);
        LOG.debug("[TWXC]json: "+json);
        host = json.optString("host");
        port = json.optString("port");
        path = json.optString("path");
        method = json.optString("method");
        body = json.optString("body");
        
        // A non-blank accountId argument wins. Only a null or blank one falls back to the
        // accountId key inside the JSON.
        if (StringUtils.isNotBlank(accountId)) {
            this.accountId = accountId;
        } else {
            this.accountId = json.optString("accountId");
        }
        
        // Scans the extra arguments for the rest service. If several match, the last one is kept;
        // if none match, restClient keeps whatever value it had.
        for(Object obj: args) {
            if (obj instanceof SolInternalRestCallService) {
                this.restClient = (SolInternalRestCallService) obj;
            }
        }
    }
    
    @Override
    public boolean execute() {
        if (LOG.isDebugEnabled()) {
            LOG.info("[TWXC]executing...");
            LOG.trace("[TWXC]restClient: "+this.restClient);
        }
        
        RestCallResult result = null;
        try {
            // The method is matched ignoring case, so "get" and "Get" both take this branch. Any
            // other value, including an empty one, matches no branch and leaves result null, which
            // ends as false.
            if (StringUtils.equalsIgnoreCase(method, "GET")) {
                LOG.trace("[TWXC]... GET");
                result = this.restClient.get(accountId, host, port, path, null);
            } else if (StringUtils.equalsIgnoreCase(method, "POST")) {
                LOG.trace("[TWXC]... POST");
                result = this.restClient.post(accountId, host, port, path, null, body);
            } else if (StringUtils.equalsIgnoreCase(method, "PUT")) {
                LOG.trace("[TWXC]... PUT");
                result = this.restClient.put(accountId, host, port, path, null, body);
            } else if (StringUtils.equalsIgnoreCase(method, "DELETE")) {
                LOG.trace("[TWXC]... DELETE");
                result = this.restClient.delete(accountId, host, port, path, null);
            }
        } catch(Exception e){
            LOG.error("[TWXC]Rest Communication Error", e);
            return false;
        }
        
        if(LOG.isDebugEnabled()) {
            LOG.info("[TWXC]result: "+result);
        }
        
        // True only when a call was actually made and its result reports success.
        if (result != null && result.isSuccess()) {
            return true;
        }
        
        return false;
    }
    
}
