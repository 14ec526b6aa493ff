/*
 * Serves the admin page for one mapping, chosen by the mappingId request parameter, after the
 * web-sudo and authorization checks. The mapping is looked up through SolMappingDao. A missing or
 * non-numeric id, or one that finds no mapping, sends the user back to the mapping management
 * page. Otherwise the mapping-entries template is rendered with the base URL and a sorted map from
 * label to id for all custom fields.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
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
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jfree.util.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SolUnifiedIdsServlet extends AbstractSolServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SolUnifiedIdsServlet.class);

	private final SolMappingDao solMappingDao;
	private final WebSudoManager webSudoManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;

	@Autowired
	public SolUnifiedIdsServlet(final SolMappingDao solMappingDao, @ComponentImport final UserManager userManager,
			@ComponentImport final WebSudoManager webSudoManager, @ComponentImport final LoginUriProvider loginUriProvider,
			@ComponentImport final TemplateRenderer templateRenderer,
			@ComponentImport final ApplicationProperties applicationProperties,
			@ComponentImport final PageBuilderService pageBuilderService) {
		super(applicationProperties, userManager);
		this.solMappingDao = solMappingDao;
		this.webSudoManager = webSudoManager;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.pageBuilderService = pageBuilderService;
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		try {
			// With no web-sudo session this throws, and the catch below starts the web-sudo
			// prompt.
			webSudoManager.willExecuteWebSudoRequest(request);
			if (!isAuthorized(request)) {
				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}
			// Only the parameter names are logged, not their values.
			LOG.debug("[TWXC]request.getParameterMap(): " + request.getParameterMap().keySet());
			
			String mappingId = request.getParameter("mappingId");
			LOG.debug("[TWXC]mappingId: " + mappingId);
			SolMapping solMapping = null;
			// isNumeric rejects null and empty ids. A digits-only id too large for an int makes
			// parseInt throw; the broad catch logs that, and solMapping stays null.
			if (StringUtils.isNumeric(mappingId)) {
				try {
					solMapping = solMappingDao.findSolMappingById(Integer.parseInt(mappingId));
				} catch (Exception e) {
					LOG.error("[TWXC]Could not get Mapping for " + mappingId, e);
				}
			}
			// A null mapping, whether from a bad id, a failed lookup or no match, leads to the
			// redirect, and the method returns before anything is rendered.
			if (solMapping == null) {
				response.sendRedirect(getBaseUrl() + "/plugins/servlet/cwx-sol/mapping/manage");
				LOG.error("[TWXC]Could not get Mapping for " + mappingId);
				return;
			}
			
			// adding resources
			pageBuilderService.assembler().resources().requireContext("cwx.sol.mapping.entries");

			// setting the context variables
			final Map<String, Object> context = new HashMap<>();
			context.put("baseUrl", getBaseUrl());
			context.put("allCustomFields", getAllCustomFields());

			response.setContentType("text/html;charset=utf-8");
			templateRenderer.render("templates/sol/servlets/sol-mapping-entries.vm", context, response.getWriter());
		} catch (final WebSudoSessionException wes) {
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	/**
	 * Builds a TreeMap keyed by the display label, so the fields come out sorted by "name
	 * (id:...)". For example "Severity (id:customfield_10010)" maps to "customfield_10010".
	 * Because the label contains the id, two fields with the same name stay separate entries. If
	 * the lookup throws, the error is logged and the entries gathered so far are returned,
	 * possibly none.
	 */
	public Map<String, String> getAllCustomFields() {
		Map<String, String> fieldMap = new TreeMap<String, String>();
		try {
			List<CustomField> fields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
			for (CustomField field : fields) {
				String renderText = String.format("%s (id:%s)", field.getName(), field.getId());
				fieldMap.put(renderText, field.getId());
			}
		} catch (Exception e) {
			Log.error("Could not get fields.", e);
		}
		return fieldMap;
	}

}
