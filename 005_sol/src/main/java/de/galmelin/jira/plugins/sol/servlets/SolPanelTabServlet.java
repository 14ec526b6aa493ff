/*
 * Renders the panel-tabs page for the account named by the accountId request parameter. doGet runs
 * the web-sudo check and then the authorization check. It then registers the panel-tabs resource
 * context and renders the template with the base URL and that account id. The id is handed to the
 * template as received, and is null when the parameter is absent.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SolPanelTabServlet extends AbstractSolServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SolPanelTabServlet.class);

	private final WebSudoManager webSudoManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;

	@Autowired
	public SolPanelTabServlet(final @ComponentImport UserManager userManager,
			final @ComponentImport WebSudoManager webSudoManager,
			final @ComponentImport LoginUriProvider loginUriProvider,
			final @ComponentImport TemplateRenderer templateRenderer,
			final @ComponentImport ApplicationProperties applicationProperties,
			final @ComponentImport PageBuilderService pageBuilderService) {

		super(applicationProperties, userManager);
		this.webSudoManager = webSudoManager;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.pageBuilderService = pageBuilderService;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		try {
			// Throws WebSudoSessionException when the session is not elevated. It comes first so
			// that nothing has been written yet and the catch can still redirect.
			webSudoManager.willExecuteWebSudoRequest(request);

			if (!isAuthorized(request)) {

				// The login URI is given this request's URI as the place to return to after
				// logging in.
				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}

			LOG.debug("[TWXC]request.getParameterMap(): " + request.getParameterMap().keySet());
			final String accountId = request.getParameter("accountId");
			LOG.debug("[TWXC]accountId: " + accountId);

			pageBuilderService.assembler().resources().requireContext("cwx.sol.panel.tabs");

			final Map<String, Object> context = new HashMap<String, Object>();

			context.put("baseUrl", getBaseUrl());
			// accountId is the only request-derived value in the context; baseUrl comes from the
			// inherited getBaseUrl.
			context.put("accountId", accountId);

			// Set before getWriter so the writer picks up UTF-8.
			response.setContentType("text/html;charset=utf-8");
			templateRenderer.render("templates/sol/servlets/sol-panel-tabs.vm", context, response.getWriter());

		} catch (final WebSudoSessionException wes) {
			// Starts the web-sudo flow so the user can confirm their credentials and get an
			// elevated session.
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}
}
