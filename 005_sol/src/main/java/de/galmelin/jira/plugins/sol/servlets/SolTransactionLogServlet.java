/*
 * Renders a paged, filterable list of transaction log entries for an authorized user who holds a
 * web-sudo session. GET and POST both turn request parameters into a FilterParameters, pass it to
 * the DAO's findByFilter, and give the resulting logs, page and page count to the same Velocity
 * template. GET also sends back the filter values and a paging URL that keeps the active filters,
 * so the template can add a page number to it. The web-sudo and authorization checks run before
 * any data is read.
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

import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.ao.dao.SolTransactionLogDao;
import de.galmelin.jira.plugins.sol.beans.FilterParameters;
import de.galmelin.jira.plugins.sol.beans.TransactionLogFilterResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a named bean, so the injected constructor receives the SAL services and the
 * transaction log DAO.
 */
@Named
public class SolTransactionLogServlet extends AbstractSolServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SolTransactionLogServlet.class);

	private final WebSudoManager webSudoManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;
	private final SolTransactionLogDao transactionLogDao;

	@Inject
	public SolTransactionLogServlet(@ComponentImport final UserManager userManager,
			@ComponentImport final WebSudoManager webSudoManager, @ComponentImport final LoginUriProvider loginUriProvider,
			@ComponentImport final TemplateRenderer templateRenderer,
			@ComponentImport final ApplicationProperties applicationProperties,
			@ComponentImport final PageBuilderService pageBuilderService, final SolTransactionLogDao transactionLogDao) {
		super(applicationProperties, userManager);
		this.webSudoManager = webSudoManager;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.transactionLogDao = transactionLogDao;
		this.pageBuilderService = pageBuilderService;
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		try {
			// Throws WebSudoSessionException when no web-sudo session is active, which jumps to
			// the catch below before any data is loaded.
			webSudoManager.willExecuteWebSudoRequest(request);
			if (!isAuthorized(request)) {
				// The login URI is built from the current request URI, so after logging in the
				// user comes back to this page.
				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}

			// adding resources
			pageBuilderService.assembler().resources().requireContext("cwx.sol.transaction.log");

			FilterParameters filterParameters = getFilterParameters(request);
			TransactionLogFilterResult filterResult = transactionLogDao.findByFilter(filterParameters);

			// setting the context variables
			final Map<String, Object> context = new HashMap<>();
			context.put("baseUrl", getBaseUrl());
			// Logs, page count and page come from the DAO result and not from the request, so the
			// template shows what findByFilter returned.
			context.put("transactionLogs", filterResult.getTransactionLogs());
			context.put("pageCount", filterResult.getPageCount());
			context.put("page", filterResult.getPage());
			context.put("filterAccount", filterParameters.getFilterAccount());
			context.put("filterEvent", filterParameters.getFilterEvent());
			context.put("filterIssueKey", filterParameters.getFilterIssueKey());
			context.put("filterObjectKey", filterParameters.getFilterObjectKey());
			context.put("filterStatus", filterParameters.getFilterStatus());
			// The filters are echoed back and put into the paging URL, so moving to another page
			// keeps the current filter.
			context.put("pagingUrl", buildPageUrl(filterParameters));
			LOG.debug("[TWXC]context: " + context);

			// The content type is set before getWriter is called, so the writer uses UTF-8.
			response.setContentType("text/html;charset=utf-8");
			templateRenderer.render("templates/sol/servlets/sol-transaction-log.vm", context, response.getWriter());
		} catch (final WebSudoSessionException wes) {
			// Sends the user to the web-sudo prompt, after which the request can be retried.
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		LOG.debug("[TWXC][doPost]: called");
		try {
			webSudoManager.willExecuteWebSudoRequest(request);
			if (!isAuthorized(request)) {
				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}

			FilterParameters filterParameters = getFilterParameters(request);
			TransactionLogFilterResult filterResult = transactionLogDao.findByFilter(filterParameters);

			// setting the context variables
			final Map<String, Object> context = new HashMap<>();
			// POST gives the template only the base URL and the result fields; no filter values or
			// paging URL are added here.
			context.put("baseUrl", getBaseUrl());
			context.put("transactionLogs", filterResult.getTransactionLogs());
			context.put("pageCount", filterResult.getPageCount());
			context.put("page", filterResult.getPage());
			LOG.debug("[TWXC]context: " + context);
			response.setContentType("text/html;charset=utf-8");
			templateRenderer.render("templates/sol/servlets/sol-transaction-log.vm", context, response.getWriter());
		} catch (final WebSudoSessionException wes) {
			// A POST without a web-sudo session is answered with 403, not with a redirect to the
			// web-sudo prompt.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}

	}

	/**
	 * Any filter parameter that is not in the request stays null; the page starts at 1.
	 */
	private FilterParameters getFilterParameters(final HttpServletRequest request) {
		FilterParameters filterParameters = new FilterParameters();
		filterParameters.setFilterAccount(request.getParameter("filterAccount"));
		filterParameters.setFilterEvent(request.getParameter("filterEvent"));
		filterParameters.setFilterIssueKey(request.getParameter("filterIssueKey"));
		filterParameters.setFilterObjectKey(request.getParameter("filterObjectKey"));
		filterParameters.setFilterStatus(request.getParameter("filterStatus"));
		filterParameters.setPage(1);

		String page = request.getParameter("page");
		// isNumeric is false for null, for an empty string and for signs or decimals, so "" or
		// "-2" keep page 1. A digits-only value too large for an int, such as "99999999999", makes
		// parseInt throw, and the empty catch also keeps page 1.
		if (StringUtils.isNumeric(page)) {
			try {
				int intValue = Integer.parseInt(page);
				filterParameters.setPage(intValue);
			} catch (NumberFormatException nfe) {

			}
		}

		return filterParameters;
	}

	/**
	 * Only filters that are not blank are added, in a fixed order. For example, account "a b" and
	 * status "open" give baseUrl +
	 * "/plugins/servlet/cwx-sol/transactionlog?filterAccount=a+b&filterStatus=open&page=".
	 */
	private String buildPageUrl(final FilterParameters filterParameters) {
		String url = getBaseUrl() + "/plugins/servlet/cwx-sol/transactionlog?";
		List<String> urlParams = new ArrayList<String>();
		if (StringUtils.isNotBlank(filterParameters.getFilterAccount())) {
			urlParams.add("filterAccount=" + encode(filterParameters.getFilterAccount()));
		}
		if (StringUtils.isNotBlank(filterParameters.getFilterEvent())) {
			urlParams.add("filterEvent=" + encode(filterParameters.getFilterEvent()));
		}
		if (StringUtils.isNotBlank(filterParameters.getFilterIssueKey())) {
			urlParams.add("filterIssueKey=" + encode(filterParameters.getFilterIssueKey()));
		}
		if (StringUtils.isNotBlank(filterParameters.getFilterObjectKey())) {
			urlParams.add("filterObjectKey=" + encode(filterParameters.getFilterObjectKey()));
		}
		if (StringUtils.isNotBlank(filterParameters.getFilterStatus())) {
			urlParams.add("filterStatus=" + encode(filterParameters.getFilterStatus()));
		}
		// "page=" is always the last parameter, so the template can add a page number directly to
		// the end of the URL.
		urlParams.add("page=");
		url = url + StringUtils.join(urlParams, "&");
		return url;
	}

	/**
	 * Form-encodes the value as UTF-8, so a space becomes "+". Any exception returns an empty
	 * string, which leaves only "name=" in the URL.
	 */
	private String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns every stored transaction log from the DAO, with no filter or paging.
	 */
	private List<SolTransactionLog> getTransactionLogs() {
		return transactionLogDao.getAll();
	}

}
