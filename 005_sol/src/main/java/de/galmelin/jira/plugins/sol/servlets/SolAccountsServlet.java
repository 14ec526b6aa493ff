/*
 * Admin page that lists every stored account. After the web sudo and admin checks, doGet loads all
 * accounts from the DAO, puts them into the template context together with the base URL, and
 * renders the accounts template. A missing web sudo session sends the user through
 * enforceWebSudoProtection instead.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SolAccountsServlet extends AbstractSolServlet {

    private static final Logger LOG = LoggerFactory.getLogger(SolAccountsServlet.class);
    private static final long serialVersionUID = 1L;
    private final WebSudoManager webSudoManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final SolAccountDao solAccountDao;
    private final PageBuilderService pageBuilderService;


    @Inject
    public SolAccountsServlet(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer templateRenderer, @ComponentImport ApplicationProperties applicationProperties, @ComponentImport PageBuilderService pageBuilderService, SolAccountDao solAccountDao) {
        super(applicationProperties, userManager);
        this.webSudoManager = webSudoManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.solAccountDao = solAccountDao;
        this.pageBuilderService = pageBuilderService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Throws when there is no web sudo session, jumping to the catch before anything is
            // written to the response.
            webSudoManager.willExecuteWebSudoRequest(request);

            // Anonymous users and non-admins go to login, which returns them to this URI
            // afterwards.
            if (!isAuthorized(request)) {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return;
            }

            // Registers the web resource context for this page before the template is rendered.
            pageBuilderService.assembler().resources().requireContext("cwx.sol.account.settings");

            Map<String, Object> context = new HashMap<>();
            context.put("baseUrl", getBaseUrl());
            // The template receives a List of accounts rather than the raw array returned by the
            // DAO.
            context.put("accounts", getSolAccounts());
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render("templates/sol/servlets/sol-accounts.vm", context, response.getWriter());
        } catch (WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Wraps the DAO array in a fixed-size list backed by that array; an empty array gives an empty
     * list.
     */
    private List<SolAccount> getSolAccounts() {
        return Arrays.asList(solAccountDao.getAll());
    }
}
