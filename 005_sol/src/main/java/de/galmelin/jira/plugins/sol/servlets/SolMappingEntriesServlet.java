/*
 * Renders the page that edits the entries of one mapping, chosen by the mappingId request
 * parameter. After the web-sudo and authorization gate, doGet loads the mapping through
 * SolMappingDao. If that fails it redirects to the mappings overview. Otherwise it fills the
 * template context with the mapping's display name, its operation type and the selectable fields.
 * getAllFields builds that field list from Jira's orderable fields plus the plugin's own name and
 * id pairs, sorted by display text.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.OrderableField;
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
import de.galmelin.jira.plugins.sol.utils.SolConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SolMappingEntriesServlet extends AbstractSolServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SolMappingEntriesServlet.class);

	/**
	 * Display text shared by mapping names and field labels. For example, name "Orders" with id 7
	 * gives "Orders (id:7)".
	 */
	private static final String DISPLAY_TEMPLATE = "%s (id:%s)";

	/**
	 * Jira field ids that getAllFields leaves out of the selectable list.
	 */
	private static final List<String> FORBIDDEN_FIELDS = Arrays.asList("issuelinks", "attachment", "worklog",
			"timetracking");

	private final SolMappingDao solMappingDao;
	private final WebSudoManager webSudoManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;

	@Autowired
	public SolMappingEntriesServlet(final SolMappingDao solMappingDao,
			final @ComponentImport UserManager userManager, final @ComponentImport WebSudoManager webSudoManager,
			final @ComponentImport LoginUriProvider loginUriProvider,
			final @ComponentImport TemplateRenderer templateRenderer,
			final @ComponentImport ApplicationProperties applicationProperties,
			final @ComponentImport PageBuilderService pageBuilderService) {

		super(applicationProperties, userManager);

		this.solMappingDao = solMappingDao;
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
			this.webSudoManager.willExecuteWebSudoRequest(request);

			if (!isAuthorized(request)) {

				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}

			LOG.debug("[TWXC]request.getParameterMap(): " + request.getParameterMap().keySet());
			final String mappingId = request.getParameter("mappingId");
			final String mappingName;
			LOG.debug("[TWXC]mappingId: " + mappingId);

			final Map<String, Object> context = new HashMap<String, Object>();
			SolMapping solMapping = null;

			// isNumeric rejects null, empty and signed input, so a missing parameter skips the
			// lookup and ends in the redirect below. A digit string too large for an int, such as
			// "99999999999", makes parseInt throw; the catch logs it and the same redirect
			// follows.
			if (StringUtils.isNumeric(mappingId)) {
				try {
					solMapping = solMappingDao.findSolMappingById(Integer.parseInt(mappingId));
				} catch (Exception e) {
					LOG.error("[TWXC]Could not get Mapping for " + mappingId, e);
				}
			}

			// Covers a failed parse, a failed lookup and a null result from the DAO. After an
			// exception the error is logged twice: once with the stack trace above and once here.
			if (solMapping == null) {
				response.sendRedirect(this.getBaseUrl() + "/plugins/servlet/cwx-sol/mapping/manage");
				LOG.error("[TWXC]Could not get Mapping for " + mappingId);
				return;
			}
			mappingName = String.format(DISPLAY_TEMPLATE, solMapping.getName(), solMapping.getID());

			pageBuilderService.assembler().resources().requireContext("cwx.sol.mapping.entries");

			context.put("baseUrl", getBaseUrl());
			// The raw parameter string is passed on, not the entity's ID. Past the isNumeric check
			// it holds only digits.
			context.put("mappingId", mappingId);
			context.put("mappingName", mappingName);
			context.put("operationType", solMapping.getOperationType());
			context.put("allFields", getAllFields());

			response.setContentType("text/html;charset=utf-8");
			templateRenderer.render("templates/sol/servlets/sol-mapping-entries.vm", context, response.getWriter());

		} catch (final WebSudoSessionException wes) {
			// Authentication required!
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	public Map<String, String> getAllFields() {

		// A TreeMap keeps the entries sorted by display text in natural String order, so uppercase
		// names sort before lowercase ones. Equal display texts collapse into one entry, and the
		// later put wins.
		final Map<String, String> fieldMap = new TreeMap<>();

		try {

			final Set<OrderableField> fields = ComponentAccessor.getFieldManager().getOrderableFields();
			String renderText;
			for (OrderableField<?> field : fields) {

				if (!FORBIDDEN_FIELDS.contains(field.getId())) {
					renderText = String.format(DISPLAY_TEMPLATE, field.getName(), field.getId());
					fieldMap.put(renderText, field.getId());
				}
			}

			// ALL_FIELDS is read as a flat list of name and id pairs: index 0 is a name, index 1
			// its id, and so on. An odd size makes the last get(counter + 1) throw; the catch
			// swallows it and keeps the map built so far.
			final int size = SolConstants.SolFields.ALL_FIELDS.size();
			for (int counter = 0; counter < size; counter += 2) {
				renderText = String.format(DISPLAY_TEMPLATE, SolConstants.SolFields.ALL_FIELDS.get(counter),
						SolConstants.SolFields.ALL_FIELDS.get(counter + 1));
				fieldMap.put(renderText, SolConstants.SolFields.ALL_FIELDS.get(counter + 1));
			}

		} catch (Exception e) {
			// Any failure is only logged. The caller gets the entries collected up to that point,
			// or an empty map, never null.
			LOG.error("[TWXC]Could not get fields.", e);
		}
		return fieldMap;
	}
}
