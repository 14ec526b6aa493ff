/*
 * Renders the object-linking page from its template, with only the application base URL in the
 * context.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a named component so the container can build it with the imported platform
 * services passed to the constructor.
 */
@Named
public class SolObjectLinkingServlet extends AbstractSolServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SolObjectLinkingServlet.class);

	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;

	@Inject
	public SolObjectLinkingServlet(final @ComponentImport UserManager userManager,
			final @ComponentImport TemplateRenderer templateRenderer,
			final @ComponentImport ApplicationProperties applicationProperties,
			final @ComponentImport PageBuilderService pageBuilderService) {

		super(applicationProperties, userManager);

		this.templateRenderer = templateRenderer;
		this.pageBuilderService = pageBuilderService;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		// The context carries just baseUrl, taken from the inherited getBaseUrl; no request
		// parameter is read.
		final Map<String, Object> context = new HashMap<String, Object>();

		context.put("baseUrl", getBaseUrl());
		// Content type and charset are set before the writer is obtained, so the rendered HTML is
		// encoded as UTF-8.
		response.setContentType("text/html;charset=utf-8");
		templateRenderer.render("templates/sol/servlets/sol-object-linking.vm", context, response.getWriter());
	}
}
