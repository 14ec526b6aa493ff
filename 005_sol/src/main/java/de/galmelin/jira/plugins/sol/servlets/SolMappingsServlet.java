/*
 * Renders the admin page that lists all stored mappings. doGet passes the web-sudo check and then
 * the authorization check. It then registers the page's web resources and renders the template
 * with the base URL and the list of mappings from SolMappingDao. Without an elevated session,
 * WebSudoSessionException is thrown before any output and the catch starts the web-sudo flow. An
 * unauthorized user is redirected to the login page, which is given the current request URI.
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

import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.dao.SolMappingDao;

import java.io.IOException;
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
public class SolMappingsServlet extends AbstractSolServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(SolMappingsServlet.class);

    private final WebSudoManager webSudoManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final SolMappingDao solMappingDao;
    private final PageBuilderService pageBuilderService;

    @Inject
    public SolMappingsServlet(final @ComponentImport UserManager userManager,
            final @ComponentImport WebSudoManager webSudoManager,
            final @ComponentImport LoginUriProvider loginUriProvider,
            final @ComponentImport TemplateRenderer templateRenderer,
            final @ComponentImport ApplicationProperties applicationProperties, final SolMappingDao solMappingDao,
            final @ComponentImport PageBuilderService pageBuilderService) {

        super(applicationProperties, userManager);
        this.webSudoManager = webSudoManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.solMappingDao = solMappingDao;
        this.pageBuilderService = pageBuilderService;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        try {
            // Must stay first. It throws before the authorization check and before anything is
            // written, so the response is still free for the web-sudo redirect.
            webSudoManager.willExecuteWebSudoRequest(request);

            if (!isAuthorized(request)) {
                response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
                return;
            }

            // The context is requested before rendering so the page builder can place its
            // resources in this page.
            pageBuilderService.assembler().resources().requireContext("cwx.sol.mappings");

            final Map<String, Object> context = new HashMap<String, Object>();

            context.put("baseUrl", getBaseUrl());
            // The list is read on every request, so the page shows the mappings as currently
            // stored.
            context.put("mappings", this.getSolMappings());

            // The charset is set before getWriter; otherwise the writer would use the container's
            // default encoding.
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render("templates/sol/servlets/sol-mappings.vm", context, response.getWriter());
        } catch (final WebSudoSessionException wes) {
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Thin delegate to the DAO. No filtering or sorting happens here, so the template sees the
     * mappings in the order the DAO returns them.
     */
    private List<SolMapping> getSolMappings() {

        return solMappingDao.getAllSolMappings();
    }
}
