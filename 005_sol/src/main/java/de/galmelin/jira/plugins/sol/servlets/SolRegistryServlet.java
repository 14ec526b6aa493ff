/*
 * Renders the admin page that lists every registered SOL event handler. doGet runs the same web
 * sudo and authorization checks as the edit form, loads all handlers through the DAO, and hands
 * them with the base URL to the Velocity template. Before that, getSolEventHandlers rewrites each
 * handler's project, issue type and event fields as display text. Wildcards become ALL, and issue
 * types and events become their names. Values that cannot be resolved get an undefined marker
 * followed by the raw value. Any failure while loading gives an empty list instead of an error
 * page.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet of the SOL<br>
 * <br>
 * Lists the registered SOL event handlers<br>
 */
public class SolRegistryServlet extends AbstractSolServlet {

    /**
     * Serial
     */
    private static final long serialVersionUID = 1L;
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(SolRegistryServlet.class);
    /**
     * {@link WebSudoManager}
     */
    @ComponentImport
    private final WebSudoManager webSudoManager;
    /**
     * {@link LoginUriProvider}
     */
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    /**
     * {@link TemplateRenderer}
     */
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    /**
     * {@link SolEventHandlerDao}
     */
    private final SolEventHandlerDao solEventHandlerDao;
    /**
     * {@link PageBuilderService}
     */
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    /**
     * {@link ProjectService}
     */
    @ComponentImport
    private final ProjectService projectService;
    /**
     * {@link IssueTypeManager}
     */
    @ComponentImport
    private final IssueTypeManager issueTypeManager;

    /**
     * {@link EventTypeManager}
     */
    @ComponentImport
    private final EventTypeManager eventTypeManager;

   
    /**
     * Default Constructor
     * 
     * @param userManager
     * @param webSudoManager
     * @param loginUriProvider
     * @param templateRenderer
     * @param solEventHandlerDao
     * @param applicationProperties
     * @param pageBuilderService
     * @param projectService
     * @param issueTypeManager
     * @param eventTypeManager
     */
    @Autowired
    public SolRegistryServlet(final UserManager userManager, final WebSudoManager webSudoManager,
            final LoginUriProvider loginUriProvider, final TemplateRenderer templateRenderer,
            final SolEventHandlerDao solEventHandlerDao, final ApplicationProperties applicationProperties, final PageBuilderService pageBuilderService, final ProjectService projectService, final IssueTypeManager issueTypeManager, final EventTypeManager eventTypeManager) {
        super(applicationProperties, userManager);

        this.webSudoManager = webSudoManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.solEventHandlerDao = solEventHandlerDao;
        this.pageBuilderService = pageBuilderService;
        this.projectService = projectService;
        this.issueTypeManager = issueTypeManager;
        this.eventTypeManager = eventTypeManager;
    }

    /**
     * Render the template by using the {@link TemplateRenderer} with the variables passed in the Map
     * <p>
     * {@inheritDoc}
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        try {
            // Throws WebSudoSessionException outside a web sudo session; the catch below then
            // sends the user to the web sudo prompt.
            this.webSudoManager.willExecuteWebSudoRequest(request);

            // user has to be authorized to access settings
            if (!this.isAuthorized(request)) {
                // The current URI is the return address, so the user lands on this list again
                // after logging in.
                response.sendRedirect(this.loginUriProvider.getLoginUri(this.getUri(request)).toASCIIString());
                return;
            }

            this.pageBuilderService.assembler().resources().requireContext("cwx.sol.handler.settings");

            final Map<String, Object> context = new HashMap<>();

            context.put("baseUrl", this.getBaseUrl());
            // Never null: a failure or a null DAO result becomes an empty list.
            context.put("eventHandlers", this.getSolEventHandlers());

            response.setContentType("text/html;charset=utf-8");
            this.templateRenderer.render("templates/sol/servlets/sol-registry.vm", context, response.getWriter());
        } catch (final WebSudoSessionException wes) {
            this.webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Return a list of all registered {@link SolEventHandler}s, with project, issue type and event replaced by
     * display values.
     *
     * @return
     */
    private List<SolEventHandler> getSolEventHandlers() {
        try {
            final SolEventHandler[] allEventHandlers = this.solEventHandlerDao.getAll();

            if (allEventHandlers != null) {
                // Arrays.asList wraps the array itself, and the loop sets fields directly on these
                // handler objects. No save call is made in this method.
                final List<SolEventHandler> solEventHandlers = Arrays.asList(allEventHandlers);

                solEventHandlers.stream().forEach(handler -> {

                    final String projectKey = handler.getProjectKey();
                    // A project that resolves keeps its key; only the wildcard and keys that fail
                    // to resolve are rewritten.
                    if (StringUtils.equals("*", projectKey)) {
                        handler.setProjectKey("ALL");
                    } else {
                        ProjectService.GetProjectResult project = projectService.getProjectByKey(projectKey);
                        if (!project.isValid()) {
                            LOG.warn("[TWXC] Handler: " + handler.getID() + " projectKey: " + projectKey
                                    + " is no longer available");
                            handler.setProjectKey("undefined Key: " + projectKey);
                        }
                    }

                    final String issueTypeId = handler.getIssueTypeId();

                    if (StringUtils.equals("*", issueTypeId)) {
                        handler.setIssueTypeId("ALL");
                    }

                    // Tests the local copy read before any update, so a wildcard that was just set
                    // to ALL is not looked up. Blank ids are left unchanged.
                    if (StringUtils.isNotBlank(issueTypeId) && !StringUtils.equals("*", issueTypeId)) {
                        try {
                            final IssueType issueType = this.issueTypeManager.getIssueType(issueTypeId);
                            final String issueTypeName = issueType.getName();
                            handler.setIssueTypeId(issueTypeName);
                        } catch (final Exception e) {
                            LOG.warn("[TWXC] Handler: " + handler.getID() + " issueTypeId: " + issueTypeId
                                    + " is no longer available");
                            handler.setIssueTypeId("undefined ID: " + issueTypeId);
                        }
                    }

                    final String eventId = handler.getEventTypeId();

                    if (StringUtils.equals("*", eventId)) {
                        handler.setEventTypeId("ALL");
                    }

                    if (StringUtils.isNotBlank(eventId) && !StringUtils.equals("*", eventId)) {
                        try {
                            // NumberUtils.toLong gives 0 for a non-numeric id such as "abc", so
                            // that id is looked up as event type 0.
                            final EventType eventType = this.eventTypeManager.getEventType(NumberUtils.toLong(eventId));
                            final String eventTypeName = eventType.getName();
                            handler.setEventTypeId(eventTypeName);
                        } catch (final Exception e) {
                            // The same fallback as for issue types: any failure, including a null
                            // event type, leaves the raw id behind the undefined marker.
                            LOG.warn("[TWXC] Handler: " + handler.getID() + " eventId: " + eventId + " is no longer available");
                            handler.setEventTypeId("undefined ID: " + eventId);
                        }
                    }
                });
                return solEventHandlers;
            }

            return Collections.emptyList();
        } catch (final Exception e) {
            LOG.error("[TWXC]Can not get registered SolEventHandlers", e);
            return Collections.emptyList();
        }
    }
}
