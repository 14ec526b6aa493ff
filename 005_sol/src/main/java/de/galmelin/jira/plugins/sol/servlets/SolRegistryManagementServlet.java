/*
 * Serves the admin form that creates or edits one SOL event handler. A GET loads the stored
 * handler named by the registryId parameter, if there is one, unpacks its JSON data into a form
 * bean, and renders the Velocity template with a sorted option list for each select. A POST reads
 * the form fields into a bean and validates them. On errors it re-renders the template with the
 * submitted values and an errors map. Otherwise it packs path, method and body into one JSON
 * string, saves the handler through the event handler DAO and redirects to the registry list. Both
 * methods first require web sudo and an authorized user.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.beans.SolEventHandlerHelperBean;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.rest.bean.SolEventHandlerBean;
import de.galmelin.jira.plugins.sol.services.SolEntityService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet of the SOL<br>
 * <br>
 * Create/Edit SOL event handlers<br>
 */
@Named
public class SolRegistryManagementServlet extends AbstractSolServlet {
    /**
     * Message stored under the field name in the errors map for each required value that is null.
     */
    private static final String VALUE_MUST_BE_PROVIDED = "Value must be provided.";
    /**
     * Serial
     */
    private static final long serialVersionUID = 1L;
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(SolRegistryManagementServlet.class);
    /**
     * Label for a select option, giving the name and then the id. For example, a project named
     * Demo with id 10000 becomes "Demo (id:10000)"; the id keeps labels of equally named items
     * distinct when they are used as map keys.
     */
    private static final String DISPLAY_TEMPLATE = "%s (id:%s)";
    /**
     * {@link WebSudoManager}
     */
    private final WebSudoManager webSudoManager;

    /**
     * {@link LoginUriProvider}
     */
    private final LoginUriProvider loginUriProvider;

    /**
     * {@link TemplateRenderer}
     */
    private final TemplateRenderer templateRenderer;

    /**
     * {@link PageBuilderService}
     */
    private final PageBuilderService pageBuilderService;

    /**
     * {@link IssueTypeManager}
     */
    private final IssueTypeManager issueTypeManager;

    /**
     * {@link ProjectManager}
     */
    private final ProjectManager projectManager;

    /**
     * Gives access to the event handler DAO and the account DAO, which load, save and list the
     * entities used here.
     */
    private final SolEntityService entityService;

    /**
     * {@link EventTypeManager}
     */
    private final EventTypeManager eventTypeManager;

    /**
     * Default Constructor
     * 
     * @param userManager
     * @param webSudoManager
     * @param loginUriProvider
     * @param templateRenderer
     * @param applicationProperties
     * @param pageBuilderService
     * @param issueTypeManager
     * @param projectManager
     * @param eventTypeManager
     * @param entityService
     */
    @Inject
    public SolRegistryManagementServlet(@ComponentImport UserManager userManager,
            @ComponentImport WebSudoManager webSudoManager, @ComponentImport LoginUriProvider loginUriProvider,
            @ComponentImport TemplateRenderer templateRenderer, @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PageBuilderService pageBuilderService, @ComponentImport IssueTypeManager issueTypeManager,
            @ComponentImport ProjectManager projectManager, @ComponentImport EventTypeManager eventTypeManager,
            SolEntityService entityService) {
        super(applicationProperties, userManager);

        this.webSudoManager = webSudoManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.issueTypeManager = issueTypeManager;
        this.projectManager = projectManager;
        this.entityService = entityService;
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

        LOG.debug("[TWXC][doGet]: called");

        try {
            // Throws WebSudoSessionException when the admin session is not in web sudo mode, so
            // nothing below runs until the user authenticates again.
            this.webSudoManager.willExecuteWebSudoRequest(request);

            // user has to be authorized to access settings
            if (!this.isAuthorized(request)) {
                // The current request URI is passed as the return address, so after login the user
                // comes back to this form.
                response.sendRedirect(this.loginUriProvider.getLoginUri(this.getUri(request)).toASCIIString());
                return;
            }

            // Adds the web resources bound to this context to the page; it runs before rendering
            // so the rendered page includes them.
            this.pageBuilderService.assembler().resources().requireContext("cwx.sol.handler.management");

            final String handlerID = request.getParameter("registryId");

            LOG.debug("[TWXC][doGet]: handlerID: " + handlerID);

            SolEventHandler handler = null;
            if (StringUtils.isNotBlank(handlerID)) {
                // NumberUtils.toInt returns 0 for a non-numeric id such as "abc", so that value
                // looks up id 0 instead of failing.
                handler = this.entityService.getEventHandlerDao().findById(NumberUtils.toInt(handlerID));
            }
            // handler is declared as SolEventHandler, so even when it is null this call picks the
            // overload that reads a stored entity. A null handler yields an empty bean and
            // therefore a blank create form.
            final Map<String, Object> context = this.getContext(handler);

            response.setContentType("text/html;charset=utf-8");
            this.templateRenderer.render("templates/sol/servlets/sol-registry-management.vm", context, response.getWriter());
        } catch (final WebSudoSessionException wes) {
            // A GET without web sudo is sent on to the web sudo prompt, whereas doPost answers the
            // same case with 403.
            this.webSudoManager.enforceWebSudoProtection(request, response);
        } catch (JSONException e) {
            // Raised when the stored data of the handler is not a JSON object as extractData
            // expects; the edit page cannot be built, so an error is answered.
            LOG.error("[TWXC]Could not extract data from Handler.", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Receive post data, validate it and create or update the {@link SolEventHandler}.
     * <p>
     * {@inheritDoc}
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        LOG.debug("[TWXC][doPost]: called");
        try {
            this.webSudoManager.willExecuteWebSudoRequest(request);

            // user has to be authorized to access settings
            if (!this.isAuthorized(request)) {
                response.sendRedirect(this.loginUriProvider.getLoginUri(this.getUri(request)).toASCIIString());
                return;
            }
            // eventPattern and activity are stored as whatever SolEventHandlerHelperBean's getEnum
            // lookups return; all other fields keep the raw parameter strings.
            final SolEventHandlerHelperBean handler = this.getRequestParams(request);

            LOG.debug("[TWXC][doPost]: handler: " + handler);

            // Maps each field name to its error message; an empty map means the form may be saved.
            final HashMap<String, String> errors = new HashMap<>();
            this.validateForm(handler, errors);

            if (!errors.isEmpty()) {
                LOG.debug("[TWXC]Handler is not valid. One or more parameters are missing/wrong.");
                this.pageBuilderService.assembler().resources().requireContext("cwx.sol.handler.management");

                // The bean overload is used here, so the form shows what the user submitted rather
                // than the stored handler.
                final Map<String, Object> context = this.getContext(handler);
                context.put("errors", errors);
                response.setContentType("text/html;charset=utf-8");
                this.templateRenderer.render("templates/sol/servlets/sol-registry-management.vm", context,
                        response.getWriter());
                return;
            }
            // Reached only when every field is non-null and the body parses as a JSON object;
            // createData depends on that for its non-null body.
            this.createOrUpdate(handler);

            response.setContentType("text/html;charset=utf-8");
            // Redirects after a successful save, so reloading the browser page repeats the list
            // view and does not resend the form.
            response.sendRedirect(this.getRegistryUrl());
        } catch (final WebSudoSessionException wes) {
            // Without web sudo nothing is saved and the POST is answered with 403.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (final SolException e) {
            LOG.debug("[TWXC]Could not create Handler\n{}", e);
            // SolException can only come from the DAO call in createOrUpdate; the user then gets
            // 400 and no form.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (JSONException e) {
            LOG.debug("[TWXC]Could not create Data for Handler\n{}", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Put an error message for every missing or invalid form value into the given map.
     *
     * @param handler
     * @param errors
     */
    private void validateForm(final SolEventHandlerHelperBean handler, final HashMap<String, String> errors) {
        // Only null is rejected. An absent parameter fails here, but an empty accountId passes and
        // createOrUpdate gives it a generated id.
        if (handler.getAccountId() == null) {
            errors.put("accountId", VALUE_MUST_BE_PROVIDED);
        }

        if (handler.getProject() == null) {
            errors.put("project", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getIssueType() == null) {
            errors.put("issueType", VALUE_MUST_BE_PROVIDED);
        }
        // Because the bean holds the result of the enum lookup, this check also fails when that
        // lookup yields null, not only when the parameter is absent.
        if (handler.getEventPattern() == null) {
            errors.put("eventPattern", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getEvent() == null) {
            errors.put("event", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getActivity() == null) {
            errors.put("activity", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getReference() == null) {
            errors.put("reference", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getModus() == null) {
            errors.put("modus", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getPath() == null) {
            errors.put("path", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getMethod() == null) {
            errors.put("method", VALUE_MUST_BE_PROVIDED);
        }
        if (handler.getBody() == null) {
            errors.put("body", VALUE_MUST_BE_PROVIDED);
        }
        // Runs even when body is null. isValidJson(null) is false, so this put overwrites the
        // earlier message and the body error reads "Invalid Json". A blank body gets the same
        // message.
        if (!this.isValidJson(handler.getBody())) {
            errors.put("body", "Invalid Json");
        }
    }

    /**
     * Check whether the given string is a non-blank JSON object.
     *
     * @param jsonString
     * @return
     */
    private boolean isValidJson(String jsonString) {
        boolean valid = false;

        // Blank text, such as a few spaces, counts as invalid without being parsed.
        if (StringUtils.isNotBlank(jsonString)) {
            try {
                // The constructor either returns an object or throws, so a successful parse alone
                // makes the text valid. Text that is not a JSON object, such as an array, throws
                // and leaves valid false.
                valid = (new JSONObject(jsonString)) != null;
            } catch (JSONException e) {
                LOG.debug("[TWXC]Could not validate Json from String: {}\n{}", jsonString, e);
            }
        }

        return valid;
    }

    /**
     * Return an Object with the received POST parameters
     *
     * @param request
     * @return
     */
    private SolEventHandlerHelperBean getRequestParams(final HttpServletRequest request) {
        // Each field is copied as sent; parameters missing from the request stay null for
        // validateForm to report.
        final SolEventHandlerHelperBean handler = new SolEventHandlerHelperBean();

        handler.setAccountId(request.getParameter("accountId"));
        handler.setProject(request.getParameter("project"));
        handler.setIssueType(request.getParameter("issueType"));
        final String eventPattern = request.getParameter("eventPattern");
        handler.setEventPattern(SolEventPattern.getEnum(eventPattern));
        handler.setEvent(request.getParameter("event"));
        final String activity = request.getParameter("activity");
        handler.setActivity(SolActivityPattern.getEnum(activity));
        handler.setReference(request.getParameter("reference"));
        handler.setModus(request.getParameter("modus"));
        handler.setPath(request.getParameter("path"));
        handler.setMethod(request.getParameter("method"));
        handler.setBody(request.getParameter("body"));

        return handler;
    }

    /**
     * Create or update a {@link SolEventHandler} using the given {@link SolEventHandlerHelperBean}
     *
     * @param handlerBean
     * @throws SolException
     * @throws JSONException
     */
    private void createOrUpdate(SolEventHandlerHelperBean handlerBean) throws SolException, JSONException {
        // A blank account id is replaced by a random upper-case UUID, so the DAO always receives a
        // non-blank account id.
        if (StringUtils.isBlank(handlerBean.getAccountId())) {
            handlerBean.setAccountId(UUID.randomUUID().toString().toUpperCase());
        }

        LOG.debug("[TWXC]Saving handler: " + handlerBean.getAccountId());

        // The DAO gets path, method and body packed into one JSON string as its data argument;
        // extractData reads the same three keys back when the handler is edited.
        this.entityService.getEventHandlerDao().createOrUpdate(handlerBean.getAccountId(), handlerBean.getProject(),
                handlerBean.getIssueType(), handlerBean.getEventPattern(), handlerBean.getEvent(), handlerBean.getActivity(),
                handlerBean.getReference(), handlerBean.getModus(),
                this.createData(handlerBean.getPath(), handlerBean.getMethod(), handlerBean.getBody()));
    }

    /**
     * Build the JSON data string of a handler; whitespace around line breaks and tabs is removed from the body.
     *
     * @param path
     * @param method
     * @param body
     * @return
     * @throws JSONException
     */
    private String createData(String path, String method, String body) throws JSONException {
        final JSONObject data = new JSONObject();
        data.put("path", path);
        data.put("method", method);
        // Removes every CR, LF or tab together with the whitespace around it. For example, a body
        // of {, newline, two spaces, "a": 1, newline, } becomes {"a": 1}; the space after the
        // colon stays because it touches no line break. Whitespace inside string values that sits
        // next to a line break is removed too.
        data.put("body", body.replaceAll("(\\s*\\r\\s*|\\s*\\n\\s*|\\s*\\t\\s*)", ""));

        LOG.debug("[TWXC]Data: {}", data.toString());
        // The body is held as an escaped string value inside this JSON, not as a nested object.
        return data.toString();
    }

    /**
     * Return the URL of the registry overview
     *
     * @return
     */
    private String getRegistryUrl() {
        return (this.getBaseUrl() + "/plugins/servlet/cwx-sol/registry");
    }

    /**
     * {@link Map} with all elements for the template
     *
     * @return the {@link Map} with all elements for the template
     */
    private Map<String, Object> getContext(SolEventHandler handler) throws JSONException {
        final Map<String, Object> context = new HashMap<>();

        final SolEventHandlerHelperBean eventHandlerHelperBean = new SolEventHandlerHelperBean();
        // With no handler every bean field stays unset, and the template shows an empty form.
        if (handler != null) {
            eventHandlerHelperBean.setAccountId(handler.getAccountId());
            eventHandlerHelperBean.setProject(handler.getProjectKey());
            eventHandlerHelperBean.setIssueType(handler.getIssueTypeId());
            eventHandlerHelperBean.setEventPattern(handler.getEventPattern());
            eventHandlerHelperBean.setEvent(handler.getEventTypeId());
            eventHandlerHelperBean.setActivity(handler.getActivityPattern());
            eventHandlerHelperBean.setReference(handler.getCustomerRef());
            eventHandlerHelperBean.setModus(handler.getModus());

            // The stored data is the JSON written by createData, and its body comes back
            // pretty-printed for editing.
            final SolEventHandlerBean eventHandlerBean = this.extractData(handler.getData());

            eventHandlerHelperBean.setPath(eventHandlerBean.getPath());
            eventHandlerHelperBean.setMethod(eventHandlerBean.getMethod());
            eventHandlerHelperBean.setBody(eventHandlerBean.getBody());
        }

        // Both overloads put the form values under "registry", so the template reads them the same
        // way for a new, an edited or a rejected handler.
        context.put("registry", eventHandlerHelperBean);
        context.put("baseUrl", this.getBaseUrl());

        this.addSelectOptionsToContext(context);

        return context;
    }

    /**
     * Add data to context
     * 
     * @param bean
     */
    private Map<String, Object> getContext(SolEventHandlerHelperBean bean) {
        final Map<String, Object> context = new HashMap<>();

        context.put("registry", bean);
        context.put("baseUrl", this.getBaseUrl());

        this.addSelectOptionsToContext(context);

        return context;
    }

    /**
     * Add all select options of the form to the context.
     *
     * @param context
     */
    private void addSelectOptionsToContext(Map<String, Object> context) {
        // Each helper puts a LinkedHashMap under its own context key, ordered by map value through
        // sortByValue, so the template iterates the options in that order.
        this.addAccounts(context);
        this.addProjects(context);
        this.addIssueTypes(context);
        this.addJiraEvents(context);
        this.addEventPattern(context);
        this.addActivity(context);
        this.addModusList(context);
        this.addMethods(context);
    }

    /**
     * @param context
     */
    private void addAccounts(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();
        final SolAccount[] accounts = this.entityService.getAccountDao().getAll();

        for (SolAccount account : accounts) {
            // Key and value are both the account id, so duplicate ids collapse into one entry.
            map.put(account.getAccountId(), account.getAccountId());
        }

        context.put("accounts", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addProjects(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();

        // Wildcard entry for all projects. Because '*' sorts before digits and letters, it comes
        // first after sorting by value.
        map.put("ALL", "*");

        final Collection<Project> projects = this.projectManager.getProjectObjects();
        for (Project project : projects) {
            final String renderText = String.format(DISPLAY_TEMPLATE, project.getName(), project.getId());
            // The label maps to the project key, so options are ordered by project key and not by
            // name.
            map.put(renderText, project.getKey());
        }

        context.put("projects", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addIssueTypes(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();

        map.put("ALL", "*");

        final Collection<IssueType> issueTypes = this.issueTypeManager.getIssueTypes();
        for (IssueType issueType : issueTypes) {
            final String renderText = String.format(DISPLAY_TEMPLATE, issueType.getName(), issueType.getId());
            // The value is the issue type id as a string, so ids sort as text; "10000" comes
            // before "3".
            map.put(renderText, issueType.getId());
        }

        context.put("issueTypes", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addJiraEvents(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();

        map.put("ALL", "*");

        final Collection<EventType> events = this.eventTypeManager.getEventTypes();
        for (EventType event : events) {
            final String renderText = String.format(DISPLAY_TEMPLATE, event.getName(), event.getId());
            // Event type ids are Long values turned into strings, so they also sort as text; "10"
            // comes before "2".
            map.put(renderText, event.getId().toString());
        }

        context.put("eventTypes", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addEventPattern(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();

        final SolEventPattern[] eventPatterns = SolEventPattern.values();
        for (SolEventPattern eventPattern : eventPatterns) {
            // Here the key is the enum name and the value is its additionalName, so the order
            // follows the additional names.
            map.put(eventPattern.name(), eventPattern.additionalName());
        }

        context.put("eventPattern", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addActivity(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();

        final SolActivityPattern[] activityPatterns = SolActivityPattern.values();
        for (SolActivityPattern activityPattern : activityPatterns) {
            // Here the key is the additionalName and the value is the enum name, so the order
            // follows the enum names.
            map.put(activityPattern.additionalName(), activityPattern.name());
        }

        context.put("activityPattern", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addModusList(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();

        map.put("Synchronous", "sync");
        // Sorting by value puts async before sync.
        map.put("Asynchronous", "async");

        context.put("modusList", sortByValue(map));
    }

    /**
     * @param context
     */
    private void addMethods(Map<String, Object> context) {
        final Map<String, String> map = new HashMap<>();
        final String get = "get";
        final String put = "put";
        final String post = "post";
        final String delete = "delete";
        // Key and value are the same upper-case name; sorted by value the order is DELETE, GET,
        // POST, PUT.
        map.put(get.toUpperCase(), get.toUpperCase());
        map.put(put.toUpperCase(), put.toUpperCase());
        map.put(post.toUpperCase(), post.toUpperCase());
        map.put(delete.toUpperCase(), delete.toUpperCase());

        context.put("methods", sortByValue(map));
    }

    /**
     * Read path, method and pretty-printed body from the stored JSON data of a handler.
     *
     * @param data
     * @return
     * @throws JSONException
     */
    private SolEventHandlerBean extractData(String data) throws JSONException {
        final SolEventHandlerBean bean = new SolEventHandlerBean();

        // Throws JSONException when the stored data is not a JSON object.
        final JSONObject obj = new JSONObject(data);

        final String path = obj.optString("path");
        final String method = obj.optString("method");
        // optString returns an empty string for a missing key; for body, that empty string makes
        // the parse below throw.
        final String body = obj.optString("body");

        bean.setPath(path);
        bean.setMethod(method);
        // Parses the compact stored body again and indents it by four spaces per level for the
        // edit form. Saving the form strips this whitespace again in createData.
        bean.setBody(new JSONObject(body).toString(4));

        return bean;
    }

    /**
     * Copies the entries into a list, sorts them by value with a stable sort, and re-inserts them
     * into a LinkedHashMap so iteration follows value order. Entries with equal values keep the
     * order of the input map, which is unspecified for a HashMap. A null value makes the sort
     * throw NullPointerException.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        final List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
        list.sort(Map.Entry.comparingByValue());

        final Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }
}
