/*
 * Admin page for creating and editing a single account. GET loads the account named by the
 * accountId parameter, or an empty bean when the id is blank or unknown, and renders it into the
 * management template. POST copies the form fields into a bean and stores it through the DAO,
 * creating a fresh upper-case UUID id when none was sent, then redirects to the accounts list; a
 * cancel submit redirects without saving. Both handlers first demand a web sudo session and then
 * admin rights.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.dao.SolAccountDao;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;
import de.galmelin.jira.plugins.sol.rest.bean.SolAccountBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SolAccountManagementServlet extends AbstractSolServlet {

    private static final Logger LOG = LoggerFactory.getLogger(SolAccountManagementServlet.class);
    private static final long serialVersionUID = 1L;
    private final WebSudoManager webSudoManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    /**
     * Persistence for accounts; both the lookup by id and the create-or-update go through it.
     */
    private final SolAccountDao solAccountDao;
    private final PageBuilderService pageBuilderService;

    @Inject
    public SolAccountManagementServlet(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer templateRenderer, @ComponentImport ApplicationProperties applicationProperties, SolAccountDao solAccountDao, @ComponentImport PageBuilderService pageBuilderService) {
        super(applicationProperties, userManager);
        this.webSudoManager = webSudoManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.solAccountDao = solAccountDao;
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOG.debug("[TWXC][doGet]: called");
        try {
            // Throws WebSudoSessionException when there is no current web sudo session, so control
            // jumps to the catch before any output is written.
            webSudoManager.willExecuteWebSudoRequest(request);

            // Anonymous users and non-admins are redirected to login with the full current URI, so
            // they come back here afterwards.
            if (!isAuthorized(request)) {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return;
            }

            // Registers this page's web resource context; this has to happen before the template
            // is rendered.
            pageBuilderService.assembler().resources().requireContext("cwx.sol.account.management");

            String accountId = request.getParameter("accountId");
            LOG.debug("[TWXC][doGet]: accountId: " + accountId);
            Map<String, Object> context = null;
            // A blank id and an id with no stored account both fall through to the empty bean
            // below, so the form starts empty.
            if (StringUtils.isNotBlank(accountId)) {
                SolAccount account = solAccountDao.findByAccountId(accountId);
                if (account != null) {
                    LOG.debug("[TWXC][doGet]: setting existing account");
                    context = getContext(null, account);
                }
            }
            if (context == null) {
                SolAccountBean accountBean = new SolAccountBean();
                LOG.debug("[TWXC][doGet]: setting new account");
                context = getContext(accountBean, null);
            }

            response.setContentType("text/html;charset=utf-8");

            templateRenderer.render("templates/sol/servlets/sol-account-management.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
            // GET requests without web sudo are handed to enforceWebSudoProtection, whereas the
            // POST handler answers with a plain 403.
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOG.debug("[TWXC][doPost]: called");
        try {
            webSudoManager.willExecuteWebSudoRequest(request);

            if (!isAuthorized(request)) {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return;
            }

            String submit = request.getParameter("submit");

            // Cancel is matched case-insensitively and skips both parsing and saving.
            if (StringUtils.equalsIgnoreCase(submit, "cancel")) {
                response.sendRedirect(this.getAccountsUrl());
                return;
            }

            SolAccountBean account = getRequestParams(request);
            LOG.debug("[TWXC][doPost]: account: " + account);
            // Saving happens before any response is written; an exception thrown by the DAO
            // propagates out of doPost.
            createOrUpdate(account);

            response.setContentType("text/html;charset=utf-8");

            boolean errors = false;

            if (errors) {
                templateRenderer.render("templates/sol/servlets/sol-settings.vm", getContext(account, null), response.getWriter());
            } else {
                response.sendRedirect(this.getAccountsUrl());
            }
        } catch (WebSudoSessionException wes) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * Maps the form fields one to one onto a bean, with the systemUser field becoming the user
     * key. Missing fields stay null, except status, which must exactly name a SolAccountStatus
     * constant because valueOf throws for null or unknown text.
     */
    private SolAccountBean getRequestParams(HttpServletRequest request) {

        SolAccountBean account = new SolAccountBean();
        
        account.setAccountId(request.getParameter("accountId"));
        account.setUserKey(request.getParameter("systemUser"));
        account.setDescription(request.getParameter("description"));

        String statusString = request.getParameter("status");
        account.setStatus(SolAccountStatus.valueOf(statusString));
        account.setHostname(request.getParameter("hostname"));
        account.setPort(request.getParameter("port"));
        account.setContextPath(request.getParameter("contextPath"));
        account.setUsername(request.getParameter("username"));
        account.setPassword(request.getParameter("password"));
        account.setGatewayUrl(request.getParameter("gatewayUrl"));
        account.setHeaderParams(request.getParameter("headerParams"));
        account.setTestPath(request.getParameter("testPath"));

        return account;
    }

    /**
     * A blank id (null, empty or whitespace) gets a fresh random UUID in upper case, 36 characters
     * with hyphens, written back into the bean before the DAO creates or updates the row keyed by
     * that id.
     */
    private void createOrUpdate(SolAccountBean accountBean) {
        if (StringUtils.isBlank(accountBean.getAccountId())) {
            accountBean.setAccountId(UUID.randomUUID().toString().toUpperCase());
        }
        LOG.debug("[TWXC]Saving account: " + accountBean.getAccountId());
        SolAccount solAccount = solAccountDao.createOrUpdate(accountBean.getAccountId(), accountBean.getUserKey(), accountBean.getDescription(), accountBean.getStatus(), accountBean.getHostname(), accountBean.getPort(), accountBean.getContextPath(), accountBean.getUsername(), accountBean.getPassword(), accountBean.getGatewayUrl(), accountBean.getHeaderParams(), accountBean.getTestPath());
        LOG.debug("[TWXC]Account saved: " + solAccount.getAccountId());
    }

    /**
     * Exposes one object under the key account, either the stored entity or a bean. Callers pass
     * only one of them; if both were given, the bean would win because it is put last.
     */
    private Map<String, Object> getContext(SolAccountBean accountBean, SolAccount account) {
        Map<String, Object> context = new HashMap<>();
        

        if (account != null) {
            context.put("account", account);
        }

        if (accountBean != null) {
            context.put("account", accountBean);
        }

        context.put("baseUrl", getBaseUrl());

        return context;
    }

    /**
     * Absolute URL of the accounts list servlet, the target of the redirects after a save or a
     * cancel.
     */
    private String getAccountsUrl() {
        return this.getBaseUrl() + "/plugins/servlet/cwx-sol/accounts";
    }

}
