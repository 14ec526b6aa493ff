/*
 * Admin tools page offering two test actions against stored accounts. GET renders the form with a
 * map of account ids. POST reads the submit parameter as an ActionType and either runs a simulated
 * event through the operation service or sends a raw REST request through an account. It then
 * re-renders the same template with the outcome added to the context, under actionLog for events
 * and under result for data requests. Both handlers need a web sudo session and admin rights, and
 * data requests temporarily switch the logged-in user to the account's system user.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.clients.RestCallResult;
import de.galmelin.jira.plugins.sol.rest.helper.MessageCollector;
import de.galmelin.jira.plugins.sol.services.SolEntityService;
import de.galmelin.jira.plugins.sol.services.SolInternalRestCallService;
import de.galmelin.jira.plugins.sol.services.SolOperationService;
import de.galmelin.jira.plugins.sol.utils.ActionLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolAdminToolsServlet extends AbstractSolServlet {

    /**
     * Request parameter whose value selects the action in doPost.
     */
    private static final String SUBMIT = "submit";

    private static final long serialVersionUID = 1L;
    
    private static final Logger LOG = LoggerFactory.getLogger(SolAdminToolsServlet.class);

    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final JiraAuthenticationContext authenticationContext;
    @ComponentImport
    private final PageBuilderService pageBuilderService;

    /**
     * Account lookup, event handling and outbound REST calls used by the two actions.
     */
    private final SolEntityService entityService;
    private final SolOperationService operationService;
    private final SolInternalRestCallService restCallService;

    public SolAdminToolsServlet(ApplicationProperties applicationProperties, UserManager userManager,
            WebSudoManager webSudoManager, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer,
            JiraAuthenticationContext authenticationContext, PageBuilderService pageBuilderService,
            SolEntityService entityService, SolOperationService operationService, SolInternalRestCallService restCallService) {
        super(applicationProperties, userManager);
        this.webSudoManager = webSudoManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.authenticationContext = authenticationContext;
        this.pageBuilderService = pageBuilderService;
        this.entityService = entityService;
        this.operationService = operationService;
        this.restCallService = restCallService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Throws without a web sudo session, so the catch hands the request to
            // enforceWebSudoProtection before anything is rendered.
            webSudoManager.willExecuteWebSudoRequest(request);

            if (!isAuthorized(request)) {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return;
            }

            pageBuilderService.assembler().resources().requireContext("cwx.sol.admin.tools");
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render("templates/sol/servlets/sol-admin-tools.vm", getContext(), response.getWriter());
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }
    
    /**
     * A fresh context is built for each request, holding the base URL and the account id map;
     * doPost adds its outcome to this same map before rendering.
     */
    private Map<String, Object> getContext() {
        Map<String, Object> context = new HashMap<>();

        context.put("baseUrl", getBaseUrl());
        context.put("accounts", getAccounts(context));

        return context;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOG.debug("[TWXC][doPost]: called");
        try {
            // A POST without web sudo ends in the 403 sent by the catch below, not in a redirect.
            webSudoManager.willExecuteWebSudoRequest(request);

            if (!isAuthorized(request)) {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return;
            }

            ActionLog actionLog = new ActionLog();
            Map<String, Object> context = getContext();

            // A missing or unrecognised submit value yields UNKNOWN; in that case no action runs
            // and the page is simply re-rendered.
            ActionType actionType = getActionType(request);
            LOG.debug("[TWXC][doPost]: actionType = " + actionType);
            if (actionType == ActionType.FAKEEVENT) {
                this.doFakeEvent(request, actionLog, context);
            }
            else
                if (actionType == ActionType.DATAREQUEST) {
                    this.doDataRequest(request, context);
                }

            // Resources are required here as well because POST renders the same page as GET.
            pageBuilderService.assembler().resources().requireContext("cwx.sol.admin.tools");

            response.setContentType("text/html;charset=utf-8");

            templateRenderer.render("templates/sol/servlets/sol-admin-tools.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * Sends one REST call through the named account; it needs an existing account and a non-null
     * path. Method get, post or put is matched case-insensitively, and any other method leaves
     * result null, so the page shows no result.
     */
    private void doDataRequest(HttpServletRequest request, Map<String, Object> context) {
        String accountId = request.getParameter("accountId");
        String callUrl = request.getParameter("path");
        String method = request.getParameter("method");
        String payload = request.getParameter("payload");
        LOG.debug("[TWXC][doDataRequest]: accountId = " + accountId);
        LOG.debug("[TWXC][doDataRequest]: method = " + method);
        LOG.debug("[TWXC][doDataRequest]: payload = " + payload);

        SolAccount account = getAccount(accountId);
        if ((account != null) && (callUrl != null)) {
            // run the call as the account's system user and restore the current user afterwards
            ApplicationUser currentUser = authenticationContext.getLoggedInUser();
            String userKey = account.getUserKey();
            // The account's stored user key is looked up as a key, then as a user name, as the
            // account check accepts either.
            ApplicationUser systemUser = ComponentAccessor.getUserManager().getUserByKey(userKey);
            // When neither lookup finds a user, null is set as the logged-in user for the duration
            // of the call.
            if (systemUser == null) {
                systemUser = ComponentAccessor.getUserManager().getUserByName(userKey);
            }
            // The switch must be undone in the finally block, otherwise the rest of the admin's
            // request would run as the system user.
            authenticationContext.setLoggedInUser(systemUser);
            try {
                String hostUrl = this.restCallService.getBaseUrlForAccountId(accountId);
                LOG.debug("[TWXC][doDataRequest] callUrl: " + callUrl);
                LOG.debug("[TWXC][doDataRequest] hostUrl: " + hostUrl);
                RestCallResult result = null;
                // A full URL on the account's own host is cut down to the part after the host URL,
                // for example the host URL followed by /rest/x becomes /rest/x, which is then
                // passed to the service as the call path.
                if (StringUtils.startsWith(callUrl, hostUrl)) {
                    callUrl = StringUtils.removeStart(callUrl, hostUrl);
                }
                // A path that still starts with http points outside the account's host and is not
                // called, so the page shows no result.
                if (!StringUtils.startsWith(callUrl, "http")) {
                    LOG.debug("[TWXC][doDataRequest] complete url: " + callUrl);
                    try {
                        if (StringUtils.equalsIgnoreCase(method, "get")) {
                            result = restCallService.get(accountId, null, null, callUrl, null);
                        } else if (StringUtils.equalsIgnoreCase(method, "post")) {
                            result = restCallService.post(accountId, null, null, callUrl, null, payload);
                        } else if (StringUtils.equalsIgnoreCase(method, "put")) {
                            result = restCallService.put(accountId, null, null, callUrl, null, payload);
                        }
                    } catch (Exception e) {
                        LOG.error("[TWXC][doDataRequest] Rest Communication Error", e);
                    }

                } 

                LOG.debug("[TWXC][doDataRequest] result: " + result);
                if (result != null) {
                    // The result object is serialized with Jackson; if that fails, the context
                    // receives null under result.
                    String json = this.getAsJsonString(result);
                    context.put("result", json);
                } else {
                    context.put("result", "no result");
                }
            } finally {
                // Restores the admin as the logged-in user even when the call or the serialization
                // throws at runtime.
                authenticationContext.setLoggedInUser(currentUser);
            }
        } else {
            context.put("result", "Missing one of these parameters: accountId, event or objectKey");
        }
    }

    /**
     * Returns null instead of throwing when Jackson cannot serialize the object, and logs the
     * failure only at debug level.
     */
    private String getAsJsonString(Object result) {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = null;
        try {
            json = objectMapper.writeValueAsString(result);
        } catch (Exception e) {
            LOG.debug("[TWXC][getAsJsonString] can not convert RestCallResult to json: " + result);
        }
        return json;
    }

    /**
     * Builds the event form data for the given event and object key, wraps it in a JSONObject and
     * lets the operation service handle it as the current admin for the chosen account. The
     * returned messages go into the action log, which is stored in the context in every case, even
     * when parameters are missing.
     */
    private void doFakeEvent(HttpServletRequest request, ActionLog actionLog, Map<String, Object> context) {
        String accountId = request.getParameter("accountId");
        String event = request.getParameter("event");
        String objectKey = request.getParameter("objectKey");
        SolAccount account = getAccount(accountId);
        if ((account != null) && (event != null) && (objectKey != null)) {
            Map<String, Object> data = operationService.getEventFormMap(event, objectKey);
            ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

            JSONObject json = new JSONObject(data);
            MessageCollector messages = operationService.handleEventRequest(accountId, currentUser, event, objectKey, json);
            actionLog.log("Messages:");
            // Jackson writes the messages' annotated fields; org.json finds no getters on them.
            actionLog.log(this.getAsJsonString(messages));
        } else {
            actionLog.log("Missing one of these parameters: accountId, event or objectKey");
        }
        context.put("actionLog", actionLog.toString());
    }

    private ActionType getActionType(HttpServletRequest request) {
        String submit = request.getParameter(SUBMIT);
        return ActionType.getEnum(submit);
    }

    /**
     * Maps each stored account id to itself, with one entry per account returned by the DAO.
     */
    private Map<String, String> getAccounts(Map<String, Object> context) {
        Map<String, String> map = new HashMap<String, String>();
        SolAccount[] accounts = this.entityService.getAccountDao().getAll();
        for (SolAccount account : accounts) {
            map.put(account.getAccountId(), account.getAccountId());
        }
        
        return map;
    }

    /**
     * Returns null when no account has this id; both actions treat that as a missing parameter.
     */
    private SolAccount getAccount(String accountId) {
        return this.entityService.getAccountDao().findByAccountId(accountId);
    }


    /**
     * Action chosen by the submit button, where UNKNOWN covers a missing or unrecognised value.
     */
    public static enum ActionType {
        FAKEEVENT, DATAREQUEST, UNKNOWN;

        /**
         * Matching is case-insensitive, so fakeEvent upper-cases to FAKEEVENT; null, or text with
         * no matching constant, gives UNKNOWN instead of an exception.
         */
        public static ActionType getEnum(String name) {
            if (name == null) {
                return UNKNOWN;
            }
            try {
                return ActionType.valueOf(StringUtils.upperCase(name));
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }
}
