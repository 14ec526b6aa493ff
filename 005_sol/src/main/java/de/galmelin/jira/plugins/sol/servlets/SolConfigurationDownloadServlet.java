/*
 * Serves the stored plugin configuration to a user in a web-sudo session as a JSON file to
 * download. doGet first asks WebSudoManager to confirm the elevated session. It then runs the
 * inherited isAuthorized check, and only after that reads the JSON text from
 * SolConfigurationService. getFileName supplies the attachment name, stamped with the time of the
 * request.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import de.galmelin.jira.plugins.sol.services.SolConfigurationService;
import de.galmelin.jira.plugins.sol.utils.DateTimeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class SolConfigurationDownloadServlet extends AbstractSolServlet {

	private static final Logger LOG = LoggerFactory.getLogger(SolConfigurationDownloadServlet.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Pattern for the attachment name. The single %s receives the current date and time as
	 * produced by the ISO-8601 formatter from DateTimeUtils.
	 */
	private static final String FILENAME = "cwx_connector_configuration_%s.json";
	@ComponentImport
	private final WebSudoManager webSudoManager;
	private final SolConfigurationService configurationService;
	@ComponentImport
	private final LoginUriProvider loginUriProvider;

	public SolConfigurationDownloadServlet(final WebSudoManager webSudoManager,
			final SolConfigurationService configurationService, final ApplicationProperties applicationProperties,
			final UserManager userManager, final LoginUriProvider loginUriProvider) {
		super(applicationProperties, userManager);
		this.webSudoManager = webSudoManager;
		this.configurationService = configurationService;
		this.loginUriProvider = loginUriProvider;
	}

	/**
	 * Web-sudo is checked before anything is written. Without an elevated session the call throws
	 * WebSudoSessionException, and the catch below sends the user to re-authenticate. A user who is
	 * neither an admin nor a system admin is sent to the login, as on the other admin screens.
	 */
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {

		try {
			webSudoManager.willExecuteWebSudoRequest(request);
			if (!isAuthorized(request)) {
				response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
				return;
			}
			LOG.debug("[TWXC]Download started");

			// A null result takes the else branch, which redirects to the dashboard instead of
			// sending an empty attachment.
			final String configuration = configurationService.getConfigurationAsJsonString();

			if (null != configuration) {

				// The headers are set before getWriter is called, so the writer encodes with
				// UTF-8. Content-Disposition as attachment makes the browser save the body as a
				// file rather than display it.
				response.setContentType("application/json; charset=UTF-8");
				response.setHeader("Content-Disposition", "attachment;filename=" + this.getFileName());

				final PrintWriter writer = response.getWriter();
				try {
					writer.write(configuration);
				} finally {
					writer.flush();
					writer.close();
				}

			} else {
				response.sendRedirect("Dashboard.jspa");
			}

		} catch (WebSudoSessionException wes) {
			// Authentication required!
			webSudoManager.enforceWebSudoProtection(request, response);
		}
	}

	/**
	 * Builds the name for each request from FILENAME, so the timestamp is the moment the response
	 * headers are prepared.
	 */
	private String getFileName() {

		return String.format(FILENAME, DateTimeUtils.getIso8601DateTimeFormatter().format(new Date()));
	}
}
