/*
 * Renders the event-mapping admin page as HTML behind a web-sudo and authorization gate. The
 * request must first pass willExecuteWebSudoRequest. A missing elevated session raises
 * WebSudoSessionException, and the catch turns it into the web-sudo re-authentication flow. An
 * unauthorized user is instead redirected to the login page, which is given the current request
 * URI to return to.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Named
public class SolEventMappingsServlet extends AbstractSolServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SolEventMappingsServlet.class);

	private final WebSudoManager webSudoManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;

	@Autowired
	public SolEventMappingsServlet(final @ComponentImport UserManager userManager,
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
			webSudoManager.willExecuteWebSudoRequest(request);

			if (!isAuthorized(request)) {

				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}

			// Registers the page's web-resource context with the page builder before the template
			// is rendered, so its resources are included in this response.
			pageBuilderService.assembler().resources().requireContext("cwx.sol.event.mapping");

			final Map<String, Object> context = new HashMap<String, Object>();

			context.put("baseUrl", getBaseUrl());
			// The content type and charset must be set before getWriter is called; a writer
			// obtained earlier would keep the container's default encoding.
			response.setContentType("text/html;charset=utf-8");
			templateRenderer.render("templates/sol/servlets/sol-event-mapping.vm", context, response.getWriter());

		} catch (final WebSudoSessionException wes) {
			// Starts the web-sudo flow, which redirects the user to confirm their credentials for
			// an elevated session.
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}
}
