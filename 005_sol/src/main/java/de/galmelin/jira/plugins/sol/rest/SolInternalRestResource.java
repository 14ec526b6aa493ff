/*
 * Serves the JSON endpoints under "sol-intern" that the plugin's own UI calls. They cover stored
 * configuration (mappings with their entries and value mappings, event mappings, panel tabs and
 * unified-id fields), an issue panel that relays reads to a remote system chosen by account id,
 * and links between issues and remote objects. Nearly every endpoint runs its work inside a
 * TransactionTemplate callback, reaches storage through the DAOs exposed by SolEntityService, and
 * turns entities into plain maps through private *AsMap helpers, so each entity always has the
 * same JSON shape. Create endpoints first call a validate* helper that returns a field-to-message
 * map, and a non-empty map becomes a 400 carrying an ErrorCollection. Remote calls go through
 * SolInternalRestCallService with an account id, after the account's base url has been cut off the
 * call url. Of all the endpoints, only the three debug delete endpoints check for admin rights.
 */
package de.galmelin.jira.plugins.sol.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolIssueLink;
import de.galmelin.jira.plugins.sol.ao.SolLinkMapping;
import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolPanelTab;
import de.galmelin.jira.plugins.sol.ao.SolUnifiedId;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.ao.dao.SolIssueLinkDao;
import de.galmelin.jira.plugins.sol.clients.RestCallResult;
import de.galmelin.jira.plugins.sol.enums.SolApplicationType;
import de.galmelin.jira.plugins.sol.enums.SolCallType;
import de.galmelin.jira.plugins.sol.enums.SolMappingType;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.licensing.LicenseValidityChecker;
import de.galmelin.jira.plugins.sol.rest.bean.ErrorCollection;
import de.galmelin.jira.plugins.sol.rest.bean.SolEventMappingBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolMappingBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolMappingEntryBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolPanelBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolPanelDialogBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolPanelDialogDataBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolPanelTabBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolValueMappingBean;
import de.galmelin.jira.plugins.sol.rest.helper.IssueValueProvider;
import de.galmelin.jira.plugins.sol.services.SolEntityService;
import de.galmelin.jira.plugins.sol.services.SolInternalRestCallService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This resource class provides Rest Endpoints to the internal plugin ui.
 */
@Component
@Path("sol-intern")
public class SolInternalRestResource {

    /**
     * Shared logger; every message carries the same bracketed prefix, so this resource's output
     * can be filtered in the log.
     */
    private final static Logger LOG = LoggerFactory.getLogger(SolInternalRestResource.class);

    /**
     * Label format for a field, filled with display name then id; for example name "Summary" and
     * id "summary" give "Summary (id:summary)". Mapping entries use it for their localId display
     * text, and getUnifiedCustomFields uses it as the sort key of its TreeMap.
     */
    private final static String DISPLAY_TEMPLATE = "%s (id:%s)";

    /**
     * Gateway to all DAOs used here (mapping, event task, operation task, account, event handler,
     * unified id, panel tab, link mapping and issue link); each endpoint fetches the DAO it needs
     * on every call instead of holding it.
     */
    private final SolEntityService entityService;
    /**
     * Read only by the licensecheck endpoint.
     */
    private final LicenseValidityChecker licenseValidityChecker;
    /**
     * Performs the outgoing HTTP calls for a given account id and supplies that account's base
     * url, which the panel and linking endpoints strip from call urls so that only relative paths
     * are passed in.
     */
    private final SolInternalRestCallService restCallService;

    /**
     * Resolves issue keys for the panel and linking endpoints; the panel config uses a
     * case-insensitive lookup, while the dialog and linking endpoints look issues up by current
     * key.
     */
    @ComponentImport
    private final IssueManager issueManager;
    @ComponentImport
    private final JiraAuthenticationContext authContext;
    /**
     * Every data endpoint builds its Response inside transactionTemplate.execute, so each
     * request's entity reads and writes happen within one callback.
     */
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    /**
     * Renders a panel tab's stored path as a template fragment, with the issue exposed to the
     * template under the name "issue".
     */
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    /**
     * Used only by isAdmin to resolve the calling user from the servlet request.
     */
    @ComponentImport
    private final UserManager userManager;

    @Autowired
    public SolInternalRestResource(final SolEntityService entityService,
                                   final LicenseValidityChecker licenseValidityChecker,
                                   final SolInternalRestCallService restCallService,
                                   final IssueManager issueManager,
                                   final JiraAuthenticationContext authContext,
                                   final TransactionTemplate transactionTemplate,
                                   final TemplateRenderer templateRenderer,
                                   final UserManager userManager) {
        this.entityService = entityService;
        this.licenseValidityChecker = licenseValidityChecker;
        this.restCallService = restCallService;
        this.issueManager = issueManager;
        this.authContext = authContext;
        this.transactionTemplate = transactionTemplate;
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
    }


    //  Mapping validation
    @GET
    @Path("mapping-validation/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMappingValidationResult(@PathParam("id") Integer solMappingId) {
        // Checks that a mapping has the entries its operation type requires and always answers 200
        // with a map holding "errors", a list of localized messages; an empty list means the
        // mapping passed. The id must resolve to a mapping, because getOperationType is called on
        // the lookup result without a null check.
        LOG.debug("[TWXC]getMapping: " + solMappingId);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                I18nHelper i18nHelper = authContext.getI18nHelper();
                SolMapping solMapping = entityService.getMappingDao().findSolMappingById(solMappingId);
                Map<String, Object> result = new HashMap<>();
                List<String> errors = new ArrayList<>();

                // CREATE_ISSUE requires entries whose local id is "projectKey" and "issuetype",
                // found by local id whatever their mapping type. A mapping with only a projectKey
                // entry yields exactly one message, the issue type one.
                if (solMapping.getOperationType() == SolOperationPattern.CREATE_ISSUE) {
                    List<SolMappingEntry> projectKeyMappingEntries = entityService.getMappingDao().getSolMappingEntriesByLocalId(solMappingId, "projectKey");
                    if (projectKeyMappingEntries == null || projectKeyMappingEntries.isEmpty()) {
                        errors.add(i18nHelper.getText("cwx.sol.mapping.validation.project.key.mandatory.error"));
                    }
                    List<SolMappingEntry> issueTypeMappingEntries = entityService.getMappingDao().getSolMappingEntriesByLocalId(solMappingId, "issuetype");
                    if (issueTypeMappingEntries == null || issueTypeMappingEntries.isEmpty()) {
                        errors.add(i18nHelper.getText("cwx.sol.mapping.validation.issueype.mandatory.error"));
                    }
                }
                // UPDATE_ISSUE only requires at least one entry of mapping type IDENTIFY, found by
                // type rather than by local id.
                if (solMapping.getOperationType() == SolOperationPattern.UPDATE_ISSUE) {
                    List<SolMappingEntry> identifyMappingEntries = entityService.getMappingDao().getSolMappingEntriesByMappingType(solMappingId, SolMappingType.IDENTIFY);
                    if (identifyMappingEntries == null || identifyMappingEntries.isEmpty()) {
                        errors.add(i18nHelper.getText("cwx.sol.mapping.validation.identify.mandatory.error"));
                    }
                }
                // TRANSITION needs both an IDENTIFY entry and a "wf_transition" entry, and both
                // messages are added when both are missing. A mapping has a single operation type,
                // so at most one of the three blocks adds messages.
                if (solMapping.getOperationType() == SolOperationPattern.TRANSITION) {
                    List<SolMappingEntry> identifyMappingEntries = entityService.getMappingDao().getSolMappingEntriesByMappingType(solMappingId, SolMappingType.IDENTIFY);
                    if (identifyMappingEntries == null || identifyMappingEntries.isEmpty()) {
                        errors.add(i18nHelper.getText("cwx.sol.mapping.validation.identify.mandatory.error"));
                    }
                    List<SolMappingEntry> transitionMappingEntries = entityService.getMappingDao().getSolMappingEntriesByLocalId(solMappingId, "wf_transition");
                    if (transitionMappingEntries == null || transitionMappingEntries.isEmpty()) {
                        errors.add(i18nHelper.getText("cwx.sol.mapping.validation.wftransition.mandatory.error"));
                    }
                }

                result.put("errors", errors);
                return Response.ok(result).build();
            }
        });
        return response;
    }


    //  Mapping
    @GET
    @Path("mappings")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMappings() {
        // Lists every stored mapping in the order the DAO returns them, each shaped by
        // getMappingAsMap; with no mappings stored, the answer is an empty JSON array.
        LOG.debug("[TWXC]getMappings");
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> mappings = new ArrayList<>();
                List<SolMapping> solMappings = entityService.getMappingDao().getAllSolMappings();
                for (SolMapping solMapping : solMappings) {
                    Map<String, Object> mapping = getMappingAsMap(solMapping);
                    mappings.add(mapping);
                }
                return Response.ok(mappings).build();
            }
        });
        return response;
    }

    @GET
    @Path("mapping/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMapping(final @PathParam("id") Integer id) {
        // Returns one mapping; the id must exist, because getMappingAsMap reads from the lookup
        // result without a null check.
        LOG.debug("[TWXC]getMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolMapping solMapping = entityService.getMappingDao().findSolMappingById(id);
                Map<String, Object> mapping = getMappingAsMap(solMapping);
                return Response.ok(mapping).build();
            }
        });
        return response;
    }

    @PUT
    @Path("mapping/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateMapping(final @PathParam("id") Integer id, final Map<String, Object> map) {
        // Partial update: only keys present in the body change the mapping, so a body with just
        // "name" leaves description and operationType untouched. Values are cast to String, and
        // operationType must be an exact SolOperationPattern constant name.
        LOG.debug("[TWXC]updateMapping: " + map);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    SolMapping solMapping = entityService.getMappingDao().findSolMappingById(id);
                    if (map.containsKey("name")) {
                        solMapping.setName((String) map.get("name"));
                    }
                    if (map.containsKey("description")) {
                        solMapping.setDescription((String) map.get("description"));
                    }
                    if (map.containsKey("operationType")) {
                        // An unknown constant name makes valueOf throw IllegalArgumentException,
                        // and a null value makes it throw NullPointerException; the catch below
                        // turns either one, like a failed String cast, into a 500 whose body is
                        // the exception message.
                        solMapping.setOperationType(SolOperationPattern.valueOf((String) map.get("operationType")));
                    }
                    // Nothing reaches storage until save is called, after all present fields have
                    // been applied.
                    solMapping.save();
                    Map<String, Object> mapping = getMappingAsMap(solMapping);
                    return Response.ok(mapping).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @POST
    @Path("mapping")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createMapping(final SolMappingBean bean) {
        // Creates a mapping from the bean once validateCreateMapping returns no errors, and
        // returns the new mapping in the same shape the GET endpoints use.
        LOG.debug("[TWXC]createMapping: " + bean);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    Map<String, String> errors = validateCreateMapping(bean);
                    if(!errors.isEmpty()) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorCollection(errors)).build();
                    }
                    // The leading null is the id argument, which every create path in this
                    // resource passes as null when it wants a new record.
                    SolMapping solMapping = entityService.getMappingDao().createOrEditMapping(null, bean.getName(), bean.getDescription(), bean.getOperationType());
                    Map<String, Object> mapping = getMappingAsMap(solMapping);
                    return Response.ok(mapping).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @DELETE
    @Path("mapping/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteMapping(final @PathParam("id") Integer id) {
        // Deletes a mapping together with all its children, deepest level first: each entry's
        // value mappings, then the entry, then the mapping itself. This order means no value
        // mapping or entry is ever left pointing at a row that is already gone. An unknown id
        // deletes nothing and still answers 200.
        LOG.debug("[TWXC]deleteMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolMapping solMapping = entityService.getMappingDao().findSolMappingById(id);
                if (solMapping != null) {
                    SolMappingEntry[] mappingEntries = solMapping.getMappingEntry();
                    if (mappingEntries != null && mappingEntries.length > 0) {
                        for (SolMappingEntry mappingEntry : mappingEntries) {
                            SolValueMapping[] valueMappings = mappingEntry.getValueMapping();
                            if (valueMappings != null && valueMappings.length > 0) {
                                for (SolValueMapping valueMapping : valueMappings) {
                                    entityService.getMappingDao().deleteValueMapping(valueMapping.getID());
                                }
                            }
                            entityService.getMappingDao().deleteMappingEntry(mappingEntry.getID());
                        }
                    }
                    entityService.getMappingDao().deleteSolMappingById(id);
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    @GET
    @Path("mapping/copy/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyMapping(final @PathParam("id") Integer id) {
        // Deep-copies a mapping, even though the endpoint is a GET: a new mapping named "Copy of "
        // plus the original name, then one copy of each entry attached to the new mapping's id,
        // then a copy of each value mapping attached to the new entry's id. A mapping "Orders"
        // with two entries, the first holding three value mappings, yields one mapping "Copy of
        // Orders", two entries and three value mappings. The answer carries no body, so the UI has
        // to reload the list to show the copy.
        LOG.debug("[TWXC]getMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolMapping solMapping = entityService.getMappingDao().findSolMappingById(id);
                if (solMapping != null) {
                    SolMapping solMappingCopy = entityService.getMappingDao().createOrEditMapping(null, "Copy of " + solMapping.getName(),
                            solMapping.getDescription(), solMapping.getOperationType());
                    SolMappingEntry[] mappingEntries = solMapping.getMappingEntry();
                    if (mappingEntries != null && mappingEntries.length > 0) {
                        for (SolMappingEntry mappingEntry : mappingEntries) {
                            // The copy's id is used rather than the original's, so the new entries
                            // hang off the new mapping; the same holds for value mappings just
                            // below, which use mappingEntryCopy's id.
                            SolMappingEntry mappingEntryCopy = entityService.getMappingDao().createOrEditMappingEntry(null, solMappingCopy.getID(),
                                    mappingEntry.getInterfaceId(), mappingEntry.getLocalId(), mappingEntry.getSolMappingType(),
                                    mappingEntry.getInfo(), mappingEntry.getConverter());
                            SolValueMapping[] valueMappings = mappingEntry.getValueMapping();
                            if (valueMappings != null && valueMappings.length > 0) {
                                for (SolValueMapping valueMapping : valueMappings) {
                                    entityService.getMappingDao().createOrEditValueMapping(null, mappingEntryCopy.getID(),
                                            valueMapping.getApplication(), valueMapping.getField(), valueMapping.getSourceValue(), valueMapping.getTargetValue());
                                }
                            }
                        }
                    }
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    /**
     * Requires an operation type and a non-blank name; isBlank treats null, "" and whitespace-only
     * text alike. Each error is keyed by the bean property it concerns, so the UI can show it next
     * to that field.
     */
    private Map<String, String> validateCreateMapping(SolMappingBean bean)
    {
        Map<String, String> errors = new HashMap<>();
        I18nHelper i18nHelper = authContext.getI18nHelper();
        if (bean.getOperationType() == null) {
            errors.put("operationType", i18nHelper.getText("cwx.sol.mapping.entry.validationfield.empty.error"));
        }
        if (StringUtils.isBlank(bean.getName())) {
            errors.put("name", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        return errors;
    }

    /**
     * JSON shape of a mapping; "operations" repeats the id as a string for the UI's action column,
     * next to the "id" value taken straight from getID.
     */
    private Map<String, Object> getMappingAsMap(SolMapping solMapping) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", solMapping.getID());
        mapping.put("name", solMapping.getName());
        mapping.put("description", solMapping.getDescription());
        mapping.put("operationType", solMapping.getOperationType());
        mapping.put("operations", String.valueOf(solMapping.getID()));
        return mapping;
    }


    //  Mapping Entries
    @GET
    @Path("mapping-entry/{mappingId}/all")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMappingEntries(final @PathParam("mappingId") Integer mappingId) {
        // Lists a mapping's entries in the order getAllSolMappingEntriesSorted returns them; an
        // unknown mapping id gives an empty list instead of an error.
        LOG.debug("[TWXC]getMappingEntries");
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> mappingEntries = new ArrayList<>();
                SolMapping solMapping = entityService.getMappingDao().findSolMappingById(mappingId);
                if (solMapping != null) {
                    List<SolMappingEntry> solMappingEntries = entityService.getMappingDao().getAllSolMappingEntriesSorted(solMapping);
                    for (SolMappingEntry solMappingEntry : solMappingEntries) {
                        Map<String, Object> mappingEntry = getMappingEntryAsMap(solMappingEntry);
                        mappingEntries.add(mappingEntry);
                    }
                }
                LOG.debug("[TWXC]GET mappingEntries: " + mappingEntries);
                return Response.ok(mappingEntries).build();
            }
        });
        return response;
    }

    @GET
    @Path("mapping-entry/{mappingId}/entry/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMappingEntry(final @PathParam("mappingId") Integer mappingId, final @PathParam("id") Integer id) {
        // Looks the entry up by its own id alone, so the mappingId path segment does not take part
        // in the lookup; the id must exist, because getMappingEntryAsMap reads from the result
        // without a null check.
        LOG.debug("[TWXC]getMappingEntry: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolMappingEntry solMappingEntry = entityService.getMappingDao().findSolMappingEntryById(id);
                Map<String, Object> mappingEntry = getMappingEntryAsMap(solMappingEntry);
                LOG.debug("[TWXC]GET mappingEntry: " + mappingEntry);
                return Response.ok(mappingEntry).build();
            }
        });
        return response;
    }

    @PUT
    @Path("mapping-entry/{mappingId}/entry/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateMappingEntry(final @PathParam("mappingId") Integer mappingId, final @PathParam("id") Integer id, final Map<String, Object> map) {
        // Partial update with the same rules as updateMapping: absent keys are left alone, values
        // must be Strings, and mappingType must be a SolMappingType constant name, the same value
        // getMappingTypes sends as "id". Any failure, including an unknown entry id, comes back as
        // a 500 carrying the exception message.
        LOG.debug("[TWXC]updateMappingEntry: " + map);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    SolMappingEntry solMappingEntry = entityService.getMappingDao().findSolMappingEntryById(id);
                    if (map.containsKey("mappingType")) {
                        solMappingEntry.setSolMappingType(SolMappingType.valueOf((String) map.get("mappingType")));
                    }
                    if (map.containsKey("interfaceId")) {
                        solMappingEntry.setInterfaceId((String) map.get("interfaceId"));
                    }
                    if (map.containsKey("localId")) {
                        solMappingEntry.setLocalId((String) map.get("localId"));
                    }
                    if (map.containsKey("info")) {
                        solMappingEntry.setInfo((String) map.get("info"));
                    }
                    if (map.containsKey("converter")) {
                        solMappingEntry.setConverter((String) map.get("converter"));
                    }
                    solMappingEntry.save();
                    Map<String, Object> mappingEntry = getMappingEntryAsMap(solMappingEntry);
                    return Response.ok(mappingEntry).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @POST
    @Path("mapping-entry/{mappingId}/entry")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createMappingEntry(final @PathParam("mappingId") Integer mappingId, final SolMappingEntryBean bean) {
        // Validates the bean, then creates the entry under the mapping from the path. Unlike the
        // mapping endpoints, server errors are also logged with their stack trace before the 500
        // is returned.
        LOG.debug("[TWXC]createMappingEntry: " + bean);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    Map<String, String> errors = validateCreateMappingEntry(mappingId, bean);
                    if(!errors.isEmpty()) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorCollection(errors)).build();
                    }

                    SolMappingEntry solMappingEntry = entityService.getMappingDao().createOrEditMappingEntry(null, mappingId, bean.getInterfaceId(), bean.getLocalId(),
                            bean.getMappingType(), bean.getInfo(), bean.getConverter());
                    LOG.debug("[TWXC]created solMappingEntry: " + solMappingEntry);
                    Map<String, Object> mappingEntry = getMappingEntryAsMap(solMappingEntry);
                    return Response.ok(mappingEntry).build();
                }
                catch (Exception e) {
                    LOG.error("[TWXC]Server Error: ", e);
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @DELETE
    @Path("mapping-entry/{mappingId}/entry/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteMappingEntry(final @PathParam("mappingId") Integer mappingId, final @PathParam("id") Integer id) {
        // Deletes one entry after first removing its value mappings. The mapping id only gates the
        // deletion: if no mapping has that id, nothing is deleted and the answer is still 200.
        // When the mapping exists, the entry id must exist too, since getValueMapping is called on
        // the lookup result without a null check.
        LOG.debug("[TWXC]deleteMappingEntry: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolMapping solMapping = entityService.getMappingDao().findSolMappingById(mappingId);
                if (solMapping != null) {
                    SolMappingEntry solMappingEntry = entityService.getMappingDao().findSolMappingEntryById(id);
                    SolValueMapping[] valueMappings = solMappingEntry.getValueMapping();
                    if (valueMappings != null && valueMappings.length > 0) {
                        for (SolValueMapping valueMapping : valueMappings) {
                            entityService.getMappingDao().deleteValueMapping(valueMapping.getID());
                        }
                    }
                    entityService.getMappingDao().deleteMappingEntry(id);
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    /**
     * Reads the mapping's operation type; if mappingId is unknown, that call throws, and
     * createMappingEntry's catch turns the exception into a 500 instead of a 400.
     */
    private Map<String, String> validateCreateMappingEntry(final Integer mappingId, final SolMappingEntryBean bean)
    {
        Map<String, String> errors = new HashMap<>();
        I18nHelper i18nHelper = authContext.getI18nHelper();
        SolMapping solMapping = entityService.getMappingDao().findSolMappingById(mappingId);

        if (solMapping.getOperationType() == SolOperationPattern.CREATE_ISSUE) {

        }
        if (solMapping.getOperationType() == SolOperationPattern.UPDATE_ISSUE) {

        }
        if (solMapping.getOperationType() == SolOperationPattern.TRANSITION) {

        }

        // The only rules actually enforced: localId and interfaceId must both be non-blank, and
        // each failure is keyed by the property it concerns.
        if (StringUtils.isBlank(bean.getLocalId())) {
            errors.put("localId", i18nHelper.getText("cwx.sol.mapping.entry.validationfield.empty.error"));
        }
        if (StringUtils.isBlank(bean.getInterfaceId())) {
            errors.put("interfaceId", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        return errors;
    }

    /**
     * JSON shape of a mapping entry. Its localId is sent as a value and display pair so the UI can
     * show a readable label while keeping the stored id.
     */
    private Map<String, Object> getMappingEntryAsMap(SolMappingEntry solMappingEntry) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", solMappingEntry.getID());
        FieldManager fieldManager = ComponentAccessor.getFieldManager();

        //  try local ID mapping
        String localFieldId = solMappingEntry.getLocalId();
        // Tries to resolve the local id as a real Jira field. If the lookup succeeds, the label
        // combines the field's display name and id; otherwise the raw local id is used as the
        // label.
        OrderableField<?> localField = fieldManager.getOrderableField(localFieldId);
        String renderText = localFieldId;
        if (localField != null) {
            renderText = String.format(DISPLAY_TEMPLATE, localField.getName(), localField.getId());
        }

        //  try match some fields that are not real fields of course
        if (StringUtils.equalsIgnoreCase(localFieldId, "projectKey")) {
            // Pseudo ids that are not Jira fields get fixed labels, matched case-insensitively. A
            // stored "PROJECTKEY" gets the label "Project Key (id:projectKey)", while "value"
            // keeps the stored casing "PROJECTKEY". These checks run after the field lookup, so
            // for these ids they win over whatever label it produced.
            renderText = String.format(DISPLAY_TEMPLATE, "Project Key", "projectKey");
        }
        if (StringUtils.equalsIgnoreCase(localFieldId, "wf_transition")) {
            renderText = String.format(DISPLAY_TEMPLATE, "WF Transition", "wf_transition");
        }
        if (StringUtils.equalsIgnoreCase(localFieldId, "issueKey")) {
            renderText = String.format(DISPLAY_TEMPLATE, "Issue Key", "issueKey");
        }
        if (StringUtils.equalsIgnoreCase(localFieldId, "parentIssueKey")) {
            renderText = String.format(DISPLAY_TEMPLATE, "Parent Issue Key", "parentIssueKey");
        }
        if (StringUtils.equalsIgnoreCase(localFieldId, "velocity_evaluation")) {
            renderText = String.format(DISPLAY_TEMPLATE, "Velocity Evaluation", "velocity_evaluation");
        }
        // Only localId is nested as a value and display pair; the other entry properties are sent
        // flat.
        mapping.put("localId", getAsMap(solMappingEntry.getLocalId(),  renderText));
        mapping.put("interfaceId", solMappingEntry.getInterfaceId());
        mapping.put("converter", solMappingEntry.getConverter());
        mapping.put("info", solMappingEntry.getInfo());
        // String.valueOf turns a missing mapping type into the text "null" instead of a JSON null;
        // the same holds for the copy inside "operations".
        mapping.put("mappingType", String.valueOf(solMappingEntry.getSolMappingType()));
        // "operations" bundles id and mapping type, so the UI's action column gets both values
        // from a single cell.
        Map<String, String> operations = new HashMap<>();
        operations.put("value", String.valueOf(solMappingEntry.getID()));
        operations.put("mappingType", String.valueOf(solMappingEntry.getSolMappingType()));
        mapping.put("operations", operations);
        return mapping;
    }

    /**
     * Builds a two-key map of "value" and "displayValue"; used for an entry's localId and for each
     * call type.
     */
    private Map<String, Object> getAsMap(Object value, Object displayValue){
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("value", value);
        mapping.put("displayValue", displayValue);
        return mapping;
    }


    //  Mapping Types
    @GET
    @Path("mappingtypes")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMappingTypes() {
        // Lists every SolMappingType constant as "name" (its display name) and "id" (its constant
        // name); "id" is the form updateMappingEntry passes to valueOf.
        LOG.debug("[TWXC]getMappingTypes");
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, String>> mappingTypes = new ArrayList<>();
                for (SolMappingType mappingType : SolMappingType.values()) {
                    Map<String, String> entry = new HashMap<>();
                    entry.put("name", mappingType.getDisplayName());
                    entry.put("id", mappingType.name());
                    mappingTypes.add(entry);
                }
                return Response.ok(mappingTypes).build();
            }
        });
        return response;
    }

    @GET
    @Path("mappingtype/{name}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMappingType(final @PathParam("name") String name) {
        LOG.debug("[TWXC]getMappingType: " + name);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                // The result of getEnum is used without a null check, so name has to resolve to a
                // constant.
                SolMappingType mappingType = SolMappingType.getEnum(name);
                Map<String, String> entry = new HashMap<>();
                entry.put("name", mappingType.getDisplayName());
                entry.put("id", mappingType.name());
                return Response.ok(entry).build();
            }
        });
        return response;
    }


    //  Value Mapping
    @GET
    @Path("value-mapping/{mappingEntryId}/all")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getValueMappings(final @PathParam("mappingEntryId") Integer mappingEntryId) {
        // Lists an entry's value mappings in the order getAllSolValueMappingsSorted returns them;
        // an unknown entry id gives an empty list.
        LOG.debug("[TWXC]getValueMappings");
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> valueMappings = new ArrayList<>();
                SolMappingEntry solMappingEntry = entityService.getMappingDao().findSolMappingEntryById(mappingEntryId);
                if (solMappingEntry != null) {
                    List<SolValueMapping> solValueMappings = entityService.getMappingDao().getAllSolValueMappingsSorted(solMappingEntry);
                    for (SolValueMapping solValueMapping : solValueMappings) {
                        Map<String, Object> valueMapping = getValueMappingAsMap(solValueMapping);
                        valueMappings.add(valueMapping);
                    }
                }
                return Response.ok(valueMappings).build();
            }
        });
        return response;
    }

    @GET
    @Path("value-mapping/{mappingEntryId}/entry/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getValueMapping(final @PathParam("mappingEntryId") Integer mappingEntryId, final @PathParam("id") Integer id) {
        // Looks the value mapping up by its own id only; the mappingEntryId segment is not used,
        // and the id must exist.
        LOG.debug("[TWXC]getValueMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolValueMapping solValueMapping = entityService.getMappingDao().findSolValueMappingById(id);
                Map<String, Object> valueMapping = getValueMappingAsMap(solValueMapping);
                return Response.ok(valueMapping).build();
            }
        });
        return response;
    }

    @PUT
    @Path("value-mapping/{mappingEntryId}/entry/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateValueMapping(final @PathParam("mappingEntryId") Integer mappingEntryId, final @PathParam("id") Integer id, final Map<String, Object> map) {
        // Partial update, following the pattern of the other update endpoints. "application" must
        // be a SolApplicationType constant name. getValueMappingAsMap has no application key, so a
        // changed application is not echoed back in the answer.
        LOG.debug("[TWXC]updateValueMapping: " + map);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    SolValueMapping solValueMapping = entityService.getMappingDao().findSolValueMappingById(id);
                    if (map.containsKey("application")) {
                        solValueMapping.setApplication(SolApplicationType.valueOf((String) map.get("application")));
                    }
                    if (map.containsKey("field")) {
                        solValueMapping.setField((String) map.get("field"));
                    }
                    if (map.containsKey("sourceValue")) {
                        solValueMapping.setSourceValue((String) map.get("sourceValue"));
                    }
                    if (map.containsKey("targetValue")) {
                        solValueMapping.setTargetValue((String) map.get("targetValue"));
                    }
                    solValueMapping.save();
                    Map<String, Object> valueMapping = getValueMappingAsMap(solValueMapping);
                    return Response.ok(valueMapping).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @POST
    @Path("value-mapping/{mappingEntryId}/entry")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createValueMapping(final @PathParam("mappingEntryId") Integer mappingEntryId, final SolValueMappingBean bean) {
        // Creates a value mapping under the entry from the path, once sourceValue has passed
        // validation.
        LOG.debug("[TWXC]createValueMapping: " + bean);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    Map<String, String> errors = validateCreateValueMapping(bean);
                    if(!errors.isEmpty()) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorCollection(errors)).build();
                    }
                    SolMappingEntry solMappingEntry = entityService.getMappingDao().findSolMappingEntryById(mappingEntryId);
                    // Application is always REMOTE, and field is copied from the parent entry's
                    // interfaceId rather than read from the bean, so a value mapping always names
                    // the interface field of its entry. An unknown mappingEntryId fails on
                    // getInterfaceId and comes back as a 500.
                    SolValueMapping solValueMapping = entityService.getMappingDao().createOrEditValueMapping(null, mappingEntryId,
                            SolApplicationType.REMOTE, solMappingEntry.getInterfaceId(), bean.getSourceValue(), bean.getTargetValue());
                    LOG.error("[TWXC]created solValueMapping: " + solValueMapping);
                    Map<String, Object> valueMapping = getValueMappingAsMap(solValueMapping);
                    return Response.ok(valueMapping).build();
                }
                catch (Exception e) {
                    LOG.error("[TWXC]Server Error: ", e);
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @DELETE
    @Path("value-mapping/{mappingEntryId}/entry/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteValueMapping(final @PathParam("mappingEntryId") Integer mappingEntryId, final @PathParam("id") Integer id) {
        // Deletes only when the value mapping exists; either way the answer is 200 with no body.
        LOG.debug("[TWXC]deleteValueMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolValueMapping solValueMapping = entityService.getMappingDao().findSolValueMappingById(id);
                if (solValueMapping != null) {
                    entityService.getMappingDao().deleteValueMapping(id);
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    /**
     * Only sourceValue is required; targetValue may be blank or missing.
     */
    private Map<String, String> validateCreateValueMapping(final SolValueMappingBean bean)
    {
        Map<String, String> errors = new HashMap<>();
        I18nHelper i18nHelper = authContext.getI18nHelper();
        if (StringUtils.isBlank(bean.getSourceValue())) {
            errors.put("sourceValue", i18nHelper.getText("cwx.sol.mapping.entry.validationfield.empty.error"));
        }
        return errors;
    }

    /**
     * JSON shape of a value mapping: id, field, sourceValue and targetValue.
     */
    private Map<String, Object> getValueMappingAsMap(SolValueMapping solValueMapping) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", solValueMapping.getID());
        mapping.put("field", solValueMapping.getField());
        mapping.put("sourceValue", solValueMapping.getSourceValue());
        mapping.put("targetValue", solValueMapping.getTargetValue());
        return mapping;
    }


    //  Test & Debug

    /**
     * Debug helper endpoint to delete an event task manually.
     *
     * @param id    The task ID
     *
     * @return The Response
     */
    @DELETE
    @Path("/tasks/delete/{id}")
    @Consumes("application/json")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteTask(final @PathParam("id") Integer id, @Context final HttpServletRequest request) {
        // The admin check runs before the transaction starts, so a non-admin gets an empty 403 and
        // no storage is touched.
        LOG.debug("[TWXC]getValueMapping: " + id);
        if (!isAdmin(request)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    entityService.getEventTaskDao().deleteById(id);
                } catch (SolException e) {
                    // A SolException still answers 200, only with a different plain-text message,
                    // so callers have to read the text to know whether the delete worked. Other
                    // exception types are not caught here.
                    return Response.ok("Failed to delete task with id: " + id).build();
                }
                return Response.ok("Deleted task with id: " + id).build();
            }
        });
        return response;
    }

    /**
     * This debug helper endpoint helps the developers to delete queued Rest calls from the operationtask table.
     *
     * @param id    The operationtask ID
     *
     * @return The Response
     */
    @DELETE
    @Path("/operation/delete/{id}")
    @Consumes("application/json")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteOperation(final @PathParam("id") Integer id, @Context final HttpServletRequest request) {
        // Same admin gate and plain-text answers as deleteTask, but this catch takes any
        // Exception, so every failure becomes a 200 carrying the failure text.
        LOG.debug("[TWXC]getValueMapping: " + id);
        if (!isAdmin(request)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    entityService.getOperationTaskDao().deleteById(id);
                } catch (Exception e) {
                    return Response.ok("Failed to delete task with id: " + id).build();
                }
                return Response.ok("Deleted task with id: " + id).build();
            }
        });
        return response;
    }

    /**
     * This debug helper endpoint helps the developers to delete an account and all it's handlers
     *
     * @param accountId    The account ID
     *
     * @return the Response
     */
    @DELETE
    @Path("delete/account/{accountId}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAccount(final @PathParam("accountId") String accountId, @Context final HttpServletRequest request) {
        // Admin-only: deletes the account with the given account id, then every event handler
        // registered for that account id; an unknown account changes nothing and still answers
        // 200.
        LOG.debug("[TWXC]deleteAccount: " + accountId);
        if (!isAdmin(request)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolAccount solAccount = entityService.getAccountDao().findByAccountId(accountId);
                if (solAccount != null) {
                    entityService.getAccountDao().delete(solAccount);
                    // Handlers are looked up by the account id string, not through the account
                    // entity, so the lookup still works after the account row has been deleted.
                    SolEventHandler[] solEventHandlers = entityService.getEventHandlerDao().findByAccount(accountId);
                    if (solEventHandlers != null && solEventHandlers.length > 0) {
                        for (SolEventHandler solEventHandler : solEventHandlers) {
                            entityService.getEventHandlerDao().delete(solEventHandler);
                        }
                    }
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    /**
     * An anonymous request has no user key and is refused. A signed-in user passes as either a
     * system admin or an admin.
     */
    private boolean isAdmin(final HttpServletRequest request) {
        UserKey userKey = userManager.getRemoteUserKey(request);
        return userKey != null && (userManager.isSystemAdmin(userKey) || userManager.isAdmin(userKey));
    }


    //  Event Mappings
    @GET
    @Path("eventmappings")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventMappings() {
        // Lists all event mappings, each shaped by getEventMappingAsMap.
        LOG.debug("[TWXC]getEventMappings");
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> eventMappings = new ArrayList<>();
                List<SolEventMapping> solEventMappings = entityService.getMappingDao().getAllSolEventMappings();
                for (SolEventMapping solEventMapping : solEventMappings) {
                    Map<String, Object> eventMapping = getEventMappingAsMap(solEventMapping);
                    eventMappings.add(eventMapping);
                }
                return Response.ok(eventMappings).build();
            }
        });
        return response;
    }

    @GET
    @Path("eventmapping/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventMapping(final @PathParam("id") Integer id) {
        // Returns one event mapping; the id must exist, and so must the mapping it refers to,
        // since getEventMappingAsMap reads solMapping's id without a null check.
        LOG.debug("[TWXC]getEventMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolEventMapping solEventMapping = entityService.getMappingDao().findSolEventMappingById(id);
                Map<String, Object> eventMapping = getEventMappingAsMap(solEventMapping);
                return Response.ok(eventMapping).build();
            }
        });
        return response;
    }

    @PUT
    @Path("eventmapping/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateEventMapping(final @PathParam("id") Integer id, final Map<String, Object> map) {
        // Partial update of an event mapping. operationPattern must be a SolOperationPattern
        // constant name. solMappingId is taken only as a numeric string such as "12".
        LOG.debug("[TWXC]updateEventMapping: " + map);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    SolEventMapping solEventMapping = entityService.getMappingDao().findSolEventMappingById(id);
                    if (map.containsKey("accountId")) {
                        solEventMapping.setAccountId((String) map.get("accountId"));
                    }
                    if (map.containsKey("event")) {
                        solEventMapping.setEvent((String) map.get("event"));
                    }
                    if (map.containsKey("operationPattern")) {
                        solEventMapping.setOperationPattern(SolOperationPattern.valueOf((String) map.get("operationPattern")));
                    }
                    if (map.containsKey("solMappingId")) {
                        // A solMappingId that is not a String (for example a JSON number) or that
                        // does not parse is only logged: solMappingId stays null and the lookup
                        // below runs with it.
                        Integer solMappingId = null;
                        try {
                            solMappingId = Integer.parseInt((String) map.get("solMappingId"));
                        }
                        catch (Exception e) {
                            LOG.error("[TWXC]Could not parse to Int: solMappingId = " + map.get("solMappingId"));
                        }
                        SolMapping solMapping = entityService.getMappingDao().findSolMappingById(solMappingId);
                        // The linked mapping is replaced only when the lookup returns one, so an
                        // id with no matching mapping keeps the current link.
                        if (solMapping != null) {
                            solEventMapping.setSolMapping(solMapping);
                        }
                    }
                    solEventMapping.save();
                    Map<String, Object> eventMapping = getEventMappingAsMap(solEventMapping);
                    return Response.ok(eventMapping).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @POST
    @Path("eventmapping")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createEventMapping(final SolEventMappingBean bean) {
        // Creates an event mapping that links account, event and operation pattern to a mapping,
        // once validateCreateEventMapping has passed. The bean's modus is stored as given.
        LOG.debug("[TWXC]createMapping: " + bean);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                // validate the bean
                Map<String, String> errors = validateCreateEventMapping(bean);
                // check if validation found errors
                if(!errors.isEmpty()) {
                    // return a Response with Errors
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorCollection(errors)).build();
                }
                // Only the creation is inside the try; an exception thrown during validation
                // leaves the callback uncaught instead of becoming a 500 with a message.
                try {
                    SolMapping solMapping = entityService.getMappingDao().findSolMappingById(bean.getSolMappingId());
                    SolEventMapping solEventMapping = entityService.getMappingDao().createOrEditSolEventMapping(null, bean.getAccountId(), bean.getEvent(),
                            bean.getOperationPattern(), bean.getModus(), solMapping);
                    Map<String, Object> eventMapping = getEventMappingAsMap(solEventMapping);
                    return Response.ok(eventMapping).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @DELETE
    @Path("eventmapping/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteEventMapping(final @PathParam("id") Integer id) {
        // Deletes only when the event mapping exists; the answer is always an empty 200.
        LOG.debug("[TWXC]deleteEventMapping: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolEventMapping solEventMapping = entityService.getMappingDao().findSolEventMappingById(id);
                if (solEventMapping != null) {
                    entityService.getMappingDao().deleteSolEventMappingById(id);
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    /**
     * Errors are keyed by field in a HashMap, so a later put for the same key replaces the earlier
     * message and the last one wins. For example, a blank accountId together with an existing
     * duplicate reports only the "combination exists" text under accountId.
     */
    private Map<String, String> validateCreateEventMapping(final SolEventMappingBean bean)
    {
        Map<String, String> errors = new HashMap<>();
        I18nHelper i18nHelper = authContext.getI18nHelper();
        if (StringUtils.isBlank(bean.getAccountId())) {
            errors.put("accountId", i18nHelper.getText("cwx.sol.mapping.entry.validationfield.empty.error"));
        }
        if (StringUtils.isBlank(bean.getEvent())) {
            errors.put("event", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        if (bean.getOperationPattern() == null) {
            errors.put("operationPattern", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        if (bean.getSolMappingId() == null) {
            errors.put("solMappingId", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        // Rejects a new event mapping when one with the same account id, event, operation pattern
        // and mapping id already exists; this check runs even when required fields are missing.
        List<SolEventMapping> existingEventMappings = entityService.getMappingDao().getAllSolEventMappingsByParams(bean.getAccountId(),
                bean.getEvent(), bean.getOperationPattern(), bean.getSolMappingId());
        if (!existingEventMappings.isEmpty()) {
            errors.put("accountId", i18nHelper.getText("cwx.sol.mapping.entry.validation.combination.exists.error"));
        }
        // The referenced mapping must exist, and its operation type must equal the requested
        // pattern. For example, pattern TRANSITION with a CREATE_ISSUE mapping gives the
        // "operations not matching" message under solMappingId.
        SolMapping solMapping = entityService.getMappingDao().findSolMappingById(bean.getSolMappingId());
        if (solMapping == null) {
            errors.put("solMappingId", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        else if (bean.getOperationPattern() != solMapping.getOperationType()) {
            errors.put("solMappingId", i18nHelper.getText("cwx.sol.mapping.entry.validation.operations.not.matching.error"));
        }
        return errors;
    }

    /**
     * JSON shape of an event mapping. Every event mapping passed in needs a linked mapping, since
     * its id is read without a null check and repeated as a string under "operations".
     */
    private Map<String, Object> getEventMappingAsMap(SolEventMapping eventMapping) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", eventMapping.getID());
        mapping.put("accountId", eventMapping.getAccountId());
        mapping.put("event", eventMapping.getEvent());
        mapping.put("operationPattern", eventMapping.getOperationPattern());
        mapping.put("solMappingId", eventMapping.getSolMapping().getID());
        mapping.put("operations", String.valueOf(eventMapping.getSolMapping().getID()));
        return mapping;
    }


    //  Operation Patterns
    @GET
    @Path("operationpatterns")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getOperationPatterns() {
        // Returns the additional names of exactly three patterns, always in this order: create,
        // update, transition.
        LOG.debug("[TWXC]getOperationPatterns");

        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<String> operationPatterns = new ArrayList<>();
                operationPatterns.add(SolOperationPattern.CREATE_ISSUE.additionalName());
                operationPatterns.add(SolOperationPattern.UPDATE_ISSUE.additionalName());
                operationPatterns.add(SolOperationPattern.TRANSITION.additionalName());
                return Response.ok(operationPatterns).build();
            }
        });
        return response;
    }

    //  Unified Ids
    @GET
    @Path("unifiedId/fields")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUnifiedIdFields() {
        // Lists the custom fields that can still be chosen as unified ids, as label-to-id pairs
        // built by getUnifiedCustomFields.
        LOG.debug("[TWXC]getUnifiedIdFields");

        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                return Response.ok(getUnifiedCustomFields()).build();
            }
        });
        return response;
    }

    /**
     * Collects every custom field whose id is not yet the local id of a stored unified id. Keys
     * are DISPLAY_TEMPLATE labels in a TreeMap, so the JSON is ordered by label in natural String
     * order, and two fields that share a name stay apart because their ids differ.
     */
    private Map<String, String> getUnifiedCustomFields() {
        Map<String, String> fieldMap = new TreeMap<>();

        try {
            List<SolUnifiedId> allUnifiedIds = entityService.getUnifiedIdDao().getAll();
            List<String> idList = getIdList(allUnifiedIds);

            List<CustomField> fields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
            for (CustomField field : fields) {
                // Skips fields that are already used, so each custom field can back at most one
                // unified id as long as choices come from this list.
                if (!idList.contains(field.getId())) {
                    String renderText = String.format(DISPLAY_TEMPLATE, field.getName(), field.getId());
                    fieldMap.put(renderText, field.getId());
                }
            }
        } catch (Exception e) {
            LOG.error("[TWXC]Could not get fields.", e);
            // Any failure, whether DAO or field manager, is logged and rethrown unchecked, so it
            // leaves the transaction callback and the request fails; it is not turned into an
            // error entity.
            throw new IllegalStateException("Could not get fields.", e);
        }
        return fieldMap;
    }

    /**
     * Reduces the unified ids to their local ids, in the order the DAO returned them.
     */
    private List<String> getIdList(List<SolUnifiedId> allUnifiedIds) {
        List<String> idList = new ArrayList<>();
        for (SolUnifiedId unifiedId : allUnifiedIds) {
            idList.add(unifiedId.getLocalId());
        }
        return idList;
    }




    // Get Panel Config
    @GET
    @Path("panel/config/{issueKey}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPanelConfig(final @PathParam("issueKey") String issueKey,
                                   @Context HttpHeaders headers,
                                   @Context final HttpServletRequest request) {
        // Builds the panel tabs for one issue. A blank key or an unknown issue gives an empty
        // list. Otherwise every tab configured for the issue's project key and issue type id is
        // returned in the DAO's order, each with its path rendered against this issue by
        // getInitialPanelTabAsMap.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> panelConfiguration = new ArrayList<>();
                LOG.debug("[TWXC][getPanelConfig] issueKey: " + issueKey);
                if (StringUtils.isNotBlank(issueKey)) {
                    MutableIssue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);
                    if (issue != null) {
                        List<SolPanelTab> panelTabs = entityService.getPanelTabDao().findByProjectKeyAndIssueTypeId(issue.getProjectObject().getKey(), issue.getIssueTypeId());
                        for (SolPanelTab panelTab : panelTabs) {
                            panelConfiguration.add(getInitialPanelTabAsMap(issue, panelTab));
                        }
                    }
                }
                LOG.debug("[TWXC]panelConfiguration: " + panelConfiguration);
                return Response.ok(panelConfiguration).build();
            }
        });
        return response;
    }

    @POST
    @Path("panel/data")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPanelData(final SolPanelBean panelBean, @Context HttpHeaders headers,
                                 @Context final HttpServletRequest request) {
        // Relays one panel read to the remote system of the tab's account and adds the tab's
        // display settings to the answer. The tab id must exist, because getAccountId is called on
        // the lookup result without a null check.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                LOG.debug("[TWXC]SolPanelBean: " + panelBean.toString());
                Integer tabId = panelBean.getTabId();
                SolPanelTab panelTab = entityService.getPanelTabDao().findById(tabId);
                String accountId = panelTab.getAccountId();
                String hostUrl = restCallService.getBaseUrlForAccountId(accountId);
                String callUrl = panelBean.getCallUrl();
                LOG.debug("[TWXC][getPanelData] callUrl: " + callUrl);
                LOG.debug("[TWXC][getPanelData] hostUrl: " + hostUrl);
                RestCallResult result = null;
                // Turns an absolute url on the account's own host into a relative path: if callUrl
                // is hostUrl followed by "/aob/object/detail/relations/42", what is left is
                // "/aob/object/detail/relations/42". A url on any other host keeps its scheme.
                if (StringUtils.startsWith(callUrl, hostUrl)) {
                    callUrl = StringUtils.removeStart(callUrl, hostUrl);
                }
                // the panel only reads an object's relations or attribute values
                if (StringUtils.startsWithAny(StringUtils.removeStart(callUrl, "/"), "aob/object/detail/relations/", "aob/object/detail/attributevalues/")
                        && !StringUtils.contains(callUrl, "..") && StringUtils.equalsAnyIgnoreCase(panelBean.getMethod(), "GET", "POST")) {
                    // Reached only when, after at most one leading slash is removed, the path
                    // starts with one of the two read prefixes, contains no "..", and the method
                    // is GET or POST in any case. For example, method "delete" or an absolute url
                    // on another host skips the call, and result stays null.
                    LOG.debug("[TWXC][getPanelData] cleaned callUrl: " + callUrl);
                    try {
                        if (StringUtils.equalsIgnoreCase(panelBean.getMethod(), "GET")) {
                            // Only the path is passed to the service; the other arguments are
                            // null, so the relayed call carries no extra data from the client.
                            result = restCallService.get(accountId, null, null, callUrl, null);
                        }
                        else if (StringUtils.equalsIgnoreCase(panelBean.getMethod(), "POST")) {
                            result = restCallService.post(accountId, null, null, callUrl, null, null);
                        }
                        else if (StringUtils.equalsIgnoreCase(panelBean.getMethod(), "PUT")) {
                            result = restCallService.put(accountId, null, null, callUrl, null, null);
                        }
                        else if (StringUtils.equalsIgnoreCase(panelBean.getMethod(), "DELETE")) {
                            result = restCallService.delete(accountId, null, null, callUrl, null);
                        }
                    } catch (Exception e) {
                        // Remote failures are only logged; the client then gets "result": null
                        // with a 200 instead of an error status.
                        LOG.error("[TWXC]Rest Communication Error", e);
                    }
                }
                LOG.debug("[TWXC]result: " + result);

                Map<String, Object> map = new HashMap<>();
                // A non-blank body must be a JSON object: org.json's JSONObject constructor throws
                // on an array or on plain text, and that exception leaves the callback. A blank or
                // missing body gives a null result.
                if (result != null && StringUtils.isNotBlank(result.getResponseBody())) {
                    JSONObject json = new JSONObject(result.getResponseBody());
                    LOG.debug("[TWXC]body:" + "\n" + json.toString(4));
                    map.put("result", json.toMap());
                }
                else {
                    map.put("result", null);
                }
                // The tab id, return url and return method are echoed back unchanged so the client
                // can route its next request.
                map.put("tabId", panelBean.getTabId());
                map.put("returnUrl", panelBean.getReturnUrl());
                map.put("returnMethod", panelBean.getReturnMethod());

                // The tab's extended config is parsed three times, by three separate helpers, into
                // the relation display list, the detail display map and the detail order.
                // Malformed JSON there makes the whole request fail.
                String extendedConfig = panelTab.getExtendedConfig();
                map.put("relationDisplay", getDisplayForRelationView(extendedConfig));
                map.put("relationDisplayConnect", false);
                Map<String, Map<String, Object>> detailDisplay = getDisplayForDetailView(extendedConfig);
                // An empty detail map is sent as null, which lets the client tell "no detail
                // config" apart from an empty one.
                map.put("detailDisplay", detailDisplay.size() > 0 ? detailDisplay : null);
                map.put("detailDisplayOrder", getOrderForDetailView(extendedConfig));

                // Unlike the relative paths used for relaying, this url is absolute: the account's
                // base url followed by the attribute values path.
                map.put("attributesUrl", hostUrl + "/aob/object/detail/attributevalues");
                LOG.debug("[TWXC]map: " + map);
                return Response.ok(map).build();
            }
        });
        return response;
    }

    /**
     * Returns the array at relation.display as a list, for example
     * {"relation":{"display":["a","b"]}} gives ["a","b"]; blank config or a missing key gives
     * null. The has checks avoid exceptions for missing keys, but a "relation" value that is not
     * an object, or a "display" value that is not an array, still throws.
     */
    private List<Object> getDisplayForRelationView(final String extendedConfig) {
        if (StringUtils.isNotBlank(extendedConfig)) {
            JSONObject extendedConfigJson = new JSONObject(extendedConfig);
            if (extendedConfigJson.has("relation")) {
                JSONObject view = extendedConfigJson.getJSONObject("relation");
                if (view != null && view.has("display")) {
                    JSONArray display = view.getJSONArray("display");
                    if (display != null) {
                        return display.toList();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the "name" of each detail.display item in array order;
     * {"detail":{"display":[{"name":"A"},{"name":"B"}]}} gives ["A","B"]. Each item must be an
     * object with a "name", otherwise org.json throws. Missing sections give an empty list, not
     * null.
     */
    private List<String> getOrderForDetailView(final String extendedConfig) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(extendedConfig)) {
            JSONObject extendedConfigJson = new JSONObject(extendedConfig);
            if (extendedConfigJson.has("detail")) {
                JSONObject view = extendedConfigJson.getJSONObject("detail");
                if (view != null && view.has("display")) {
                    JSONArray display = view.getJSONArray("display");
                    if (display != null) {

                        for (int i = 0; i < display.length(); i++) {
                            JSONObject displayItem = display.getJSONObject(i);
                            result.add(displayItem.getString("name"));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps each detail.display item's name to the whole item as a map. The LinkedHashMap keeps
     * array order, and a repeated name keeps its first position but takes the later item's value.
     * For [{"name":"A","x":1},{"name":"A","x":2}] this gives {A: {name:A, x:2}}, while
     * getOrderForDetailView returns ["A","A"].
     */
    private Map<String, Map<String, Object>> getDisplayForDetailView(final String extendedConfig) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(extendedConfig)) {
            JSONObject extendedConfigJson = new JSONObject(extendedConfig);
            if (extendedConfigJson.has("detail")) {
                JSONObject view = extendedConfigJson.getJSONObject("detail");
                if (view != null && view.has("display")) {
                    JSONArray display = view.getJSONArray("display");
                    if (display != null) {

                        for (int i = 0; i < display.length(); i++) {
                            JSONObject displayItem = display.getJSONObject(i);
                            result.put(displayItem.getString("name"), displayItem.toMap());
                        }
                    }
                }
            }
        }
        return result;
    }

    @POST
    @Path("panel/dialog/data")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPanelDialogSearchResult(final SolPanelDialogBean panelDialogBean, @Context HttpHeaders headers,
                                               @Context final HttpServletRequest request) {
        // Fetches proposals for the dialog: renders the tab's path against the issue, keeps the
        // part before any "?", and POSTs to the fixed proposals path with that part appended. The
        // tab id and the issue key must both resolve.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                LOG.debug("[TWXC]SolPanelDialogBean: " + panelDialogBean.toString());
                Integer tabId = panelDialogBean.getTabId();
                SolPanelTab panelTab = entityService.getPanelTabDao().findById(tabId);
                String accountId = panelTab.getAccountId();
                String hostUrl = restCallService.getBaseUrlForAccountId(accountId);

                String path = panelTab.getPath();
                MutableIssue issue = issueManager.getIssueByCurrentKey(panelDialogBean.getIssueKey());
                IssueValueProvider issueValueProvider = new IssueValueProvider(issue);
                Map<String, Object> context = new HashMap<String, Object>();
                context.put("issue", issueValueProvider);
                try
                {
                    LOG.debug("[TWXC]template: " + path);
                    // If rendering throws, the error is logged and the unrendered path is used
                    // from here on.
                    path = templateRenderer.renderFragment(path, context);
                }
                catch (Exception e)
                {
                    String message = "[TWXC][getPanelDialogSearchResult] error while rendering path :" + path + "):" +"\n";
                    LOG.error(message, e);
                }

                // The leading slash is dropped and any query is cut off; for example, a rendered
                // path "/123?x=1" yields "123". This commons-lang split returns null for null
                // input, which the check below turns into an empty suffix.
                String cleanPath = StringUtils.removeStart(path, "/");
                String[] pathSegments = org.apache.commons.lang.StringUtils.split(cleanPath, "?");

                String callUrl = "/aob/object/detail/relation/proposals/down/" + (pathSegments != null && pathSegments.length > 0 ? pathSegments[0] : "");
                LOG.debug("[TWXC][getPanelDialogSearchResult] callUrl: " + callUrl);
                LOG.debug("[TWXC][getPanelDialogSearchResult] hostUrl: " + hostUrl);
                RestCallResult result = null;
                if (StringUtils.startsWith(callUrl, hostUrl)) {
                    callUrl = StringUtils.removeStart(callUrl, hostUrl);
                }
                if (!StringUtils.startsWith(callUrl, "http")) {
                    LOG.debug("[TWXC][getPanelDialogSearchResult] cleaned callUrl: " + callUrl);
                    try {
                        // The proposals request is a POST with no body; as in getPanelData, a
                        // failure is logged and gives "result": null with a 200.
                        result = restCallService.post(accountId, null, null, callUrl, null, null);
                    } catch (Exception e) {
                        LOG.error("[TWXC]Rest Communication Error", e);
                    }
                }
                LOG.debug("[TWXC]result: " + result);

                Map<String, Object> map = new HashMap<>();
                if (result != null && StringUtils.isNotBlank(result.getResponseBody())) {
                    JSONObject json = new JSONObject(result.getResponseBody());
                    // The body must be a JSON object, as in getPanelData; only the tab id is
                    // echoed back.
                    map.put("result", json.toMap());
                }
                else {
                    map.put("result", null);
                }
                map.put("tabId", tabId);
                LOG.debug("[TWXC]map: " + map);
                return Response.ok(map).build();
            }
        });
        return response;
    }

    @PUT
    @Path("panel/dialog/data/{tabId}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createLinksInRemoteSystem(final @PathParam("tabId") Integer tabId, final SolPanelDialogDataBean panelDialogDataBean,
                                       @Context HttpHeaders headers, @Context final HttpServletRequest request) {
        // Serialises the dialog bean with Jackson and PUTs it to the fixed collection path of the
        // tab's account. The tab id must exist.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                LOG.debug("[TWXC][createLinksInRemoteSystem] panelDialogDataBean: " + panelDialogDataBean.toString());
                SolPanelTab panelTab = entityService.getPanelTabDao().findById(tabId);
                String accountId = panelTab.getAccountId();
                String hostUrl = restCallService.getBaseUrlForAccountId(accountId);

                String callUrl = "/aob/object/collection";
                LOG.debug("[TWXC][createLinksInRemoteSystem] callUrl: " + callUrl);
                LOG.debug("[TWXC][createLinksInRemoteSystem] hostUrl: " + hostUrl);
                RestCallResult result = null;
                if (StringUtils.startsWith(callUrl, hostUrl)) {
                    callUrl = StringUtils.removeStart(callUrl, hostUrl);
                }
                if (!StringUtils.startsWith(callUrl, "http")) {
                    LOG.debug("[TWXC][createLinksInRemoteSystem] cleaned callUrl: " + callUrl);
                    try {
                        ObjectMapper objectMapper = new ObjectMapper();
                        String json = objectMapper.writeValueAsString(panelDialogDataBean);

                        // The serialised bean is the only body sent; a serialisation failure is
                        // caught together with remote failures and leaves result null.
                        result = restCallService.put(accountId, null, null, callUrl, null, json);
                    } catch (Exception e) {
                        LOG.error("[TWXC][createLinksInRemoteSystem] Rest Communication Error", e);
                    }
                }
                LOG.debug("[TWXC]result: " + result);

                Map<String, Object> map = new HashMap<>();
                if (result != null && StringUtils.isNotBlank(result.getResponseBody())) {
                    // Here the whole RestCallResult object goes into "result", not a parsed body,
                    // so the client sees whatever the JSON provider makes of that object.
                    map.put("result", result);
                }
                else {
                    map.put("result", null);
                }
                map.put("tabId", tabId);
                LOG.debug("[TWXC]map: " + map);
                return Response.ok(map).build();
            }
        });
        return response;
    }

    @GET
    @Path("linking/dialog/accounts")
    public Response getAvailableAccounts(final @QueryParam("projectKey") String projectKey)
    {
        // Collects the account ids that have a link mapping for the project, as a map from each id
        // to itself. Repeated ids collapse into one key, and a null array from the DAO counts as
        // empty.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {

                Map<String, String> map = new HashMap<>();
                SolLinkMapping[] mappings = entityService.getSolLinkMappingDao().findByProject(projectKey);
                for (SolLinkMapping mapping : mappings != null ? mappings : new SolLinkMapping[0]) {
                    map.put(mapping.getAccountId(), mapping.getAccountId());
                }

                return Response.ok(map).build();
            }
        });

        return response;
    }

    @GET
    @Path("linking/dialog/types")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getObjectTypes(final @QueryParam("accountId") String accountId) {

        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {

                // Lists object types from a fixed remote path and passes the remote body through
                // unchanged as the entity.
                String hostUrl = restCallService.getBaseUrlForAccountId(accountId);
                String callUrl = "/aob/object/list/JRA_OBJECTTYPE/,,ACTIVE";
                RestCallResult result = null;

                if (StringUtils.startsWith(callUrl, hostUrl)) {
                    callUrl = StringUtils.removeStart(callUrl, hostUrl);
                }
                if (!StringUtils.startsWith(callUrl, "http")) {
                    try {
                        result = restCallService.get(accountId, null, null, callUrl, null);
                    } catch (Exception e) {
                        LOG.error("[TWXC][getObjectTypes] Rest Communication Error", e);
                    }
                }

                LOG.debug("[TWXC]result: " + result);

                // Only a missing result, meaning a failed or skipped call, gives 404; any remote
                // answer, whatever its status, is returned with 200.
                if (result != null) {
                    return Response.ok(result.getResponseBody()).build();
                } else {
                    return Response.status(Response.Status.NOT_FOUND).build();
                }
            }
        });
        return response;
    }

    @PUT
    @Path("linking/issue/{issueKey}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response linkIssueToObject(final @PathParam("issueKey") String issueKey,
                                      final Map<String, String> linkObject) {
        // Links the issue to a remote object identified by the body keys "linkedObject" and
        // "accountId". A link is created only when the issue exists and no link for that object
        // key exists yet on any issue, so each object ends up linked to at most one issue through
        // this endpoint.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {

                SolIssueLinkDao solIssueLinkDao = entityService.getSolIssueLinkDao();
                Issue issue = issueManager.getIssueByCurrentKey(issueKey);
                SolIssueLink[] solIssueLinks = solIssueLinkDao.findByObjectKey(linkObject.get("linkedObject"));

                if (issue != null && (solIssueLinks == null || solIssueLinks.length < 1)) {
                    // -1 is passed as the id argument when creating a new link.
                    solIssueLinkDao.createOrUpdate(-1, issue.getId(), linkObject.get("linkedObject"),linkObject.get("accountId"));
                }

                // The answer is 200 whether or not a link was created.
                return Response.ok().build();
            }
        });

        return response;
    }

    @DELETE
    @Path("linking/issue/{issueKey}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response unlinkIssueFromObject(final @PathParam("issueKey") String issueKey,
                                          final Map<String, String> linkObject) {
        // Removes the link of the object key in "linkedObject", but only when the first link found
        // for it belongs to this issue; otherwise nothing happens and the answer is still 200.
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {

                SolIssueLinkDao solIssueLinkDao = entityService.getSolIssueLinkDao();
                Issue issue = issueManager.getIssueByCurrentKey(issueKey);
                SolIssueLink[] solIssueLinks = solIssueLinkDao.findByObjectKey(linkObject.get("linkedObject"));

                if (issue != null && solIssueLinks != null && solIssueLinks.length > 0 && issue.getId().equals(solIssueLinks[0].getIssueId())) {
                    solIssueLinkDao.delete(solIssueLinks[0]);
                }

                return Response.ok().build();
            }
        });

        return response;
    }

    @GET
    @Path("linking/dialog/search")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLinkableObjects(final @QueryParam("accountId") String accountId,
                                           final @QueryParam("objectTypeKey") String objectTypeKey,
                                           final @QueryParam("searchString") String searchString) {

        // Searches remote objects of one account. The path is "/aob/object/list/" followed by the
        // type key and the search string, or by the search string alone when no type key is given.
        // Both values are inserted as given, so a missing searchString adds the text "null". For
        // example, type "T" with search "abc" gives "/aob/object/list/T/abc".
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {

                String hostUrl = restCallService.getBaseUrlForAccountId(accountId);
                String callUrl;
                if (objectTypeKey != null && objectTypeKey.length() > 0) {
                    callUrl = "/aob/object/list/" + objectTypeKey + "/" + searchString;
                } else {
                    callUrl = "/aob/object/list/" + searchString;
                }

                RestCallResult result = null;

                if (StringUtils.startsWith(callUrl, hostUrl)) {
                    callUrl = StringUtils.removeStart(callUrl, hostUrl);
                }
                if (!StringUtils.startsWith(callUrl, "http")) {
                    try {
                        result = restCallService.get(accountId, null, null, callUrl, null);
                    } catch (Exception e) {
                        LOG.error("[TWXC][getLinkableObjects] Rest Communication Error", e);
                    }
                }

                LOG.debug("[TWXC]result: " + result);

                // As in getObjectTypes, the remote body is passed through unchanged, and only a
                // missing result becomes a 404.
                if (result != null) {
                    return Response.ok(result.getResponseBody()).build();
                } else {
                    return Response.status(Response.Status.NOT_FOUND).build();
                }
            }
        });

        return response;
    }

    //  Panel Tabs
    @GET
    @Path("paneltabs")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPanelTabs() {
        // Lists all panel tabs in admin form: raw template path, stored extended config and the
        // url derived from the raw path.
        LOG.debug("[TWXC]getPanelTabs");
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> panelTabs = new ArrayList<>();
                List<SolPanelTab> solPanelTabs = entityService.getPanelTabDao().getAll();
                for (SolPanelTab solPanelTab : solPanelTabs) {
                    Map<String, Object> panelTab = getPanelTabAsMap(solPanelTab);
                    panelTabs.add(panelTab);
                }
                return Response.ok(panelTabs).build();
            }
        });
        return response;
    }

    @GET
    @Path("paneltab/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPanelTab(final @PathParam("id") Integer id) {
        // Returns one panel tab; the id must exist, because getPanelTabAsMap reads from the lookup
        // result without a null check.
        LOG.debug("[TWXC]getPanelTab: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolPanelTab solPanelTab = entityService.getPanelTabDao().findById(id);
                Map<String, Object> panelTab = getPanelTabAsMap(solPanelTab);
                return Response.ok(panelTab).build();
            }
        });
        return response;
    }

    @PUT
    @Path("paneltab/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updatePanelTab(final @PathParam("id") Integer id, final Map<String, Object> map) {
        // Partial update of a panel tab, following the usual pattern: absent keys stay unchanged,
        // values are cast to String, and callType must be a SolCallType constant name.
        LOG.debug("[TWXC]updatePanelTab: " + map);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                try {
                    SolPanelTab solPanelTab = entityService.getPanelTabDao().findById(id);
                    if (map.containsKey("accountId")) {
                        solPanelTab.setAccountId((String) map.get("accountId"));
                    }
                    if (map.containsKey("projectKey")) {
                        solPanelTab.setProjectKey((String) map.get("projectKey"));
                    }
                    if (map.containsKey("issueTypeId")) {
                        solPanelTab.setIssueTypeId((String) map.get("issueTypeId"));
                    }
                    if (map.containsKey("tabName")) {
                        solPanelTab.setTabName((String) map.get("tabName"));
                    }
                    // weight arrives as a numeric string. A value that cannot be parsed, or is not
                    // a String, is logged and the stored weight is kept instead of failing the
                    // update.
                    if (map.containsKey("weight")) {
                        Integer weight = null;
                        try {
                            weight = Integer.parseInt((String) map.get("weight"));
                        }
                        catch (Exception e) {
                            LOG.error("[TWXC]Could not parse to Int: weight = " + map.get("weight"));
                        }
                        if (weight != null) {
                            solPanelTab.setWeight(weight);
                        }
                    }
                    if (map.containsKey("callType")) {
                        solPanelTab.setCallType(SolCallType.valueOf((String) map.get("callType")));
                    }
                    if (map.containsKey("path")) {
                        solPanelTab.setPath((String) map.get("path"));
                    }
                    // A non-blank extendedConfig is parsed and stored pretty-printed with 4-space
                    // indents, so invalid JSON is refused with a 500 before anything is saved; a
                    // blank value clears the config to null.
                    if (map.containsKey("extendedConfig")) {
                        String extendedConfig = (String) map.get("extendedConfig");
                        String formattedExtendedConfig = null;
                        if (StringUtils.isNotBlank(extendedConfig)) {
                            JSONObject jsonObject = new JSONObject(extendedConfig);
                            formattedExtendedConfig = jsonObject.toString(4);
                            solPanelTab.setExtendedConfig(formattedExtendedConfig);
                        }
                        else {
                            solPanelTab.setExtendedConfig(null);
                        }
                    }
                    solPanelTab.save();
                    Map<String, Object> panelTab = getPanelTabAsMap(solPanelTab);
                    return Response.ok(panelTab).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @POST
    @Path("paneltab")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createPanelTab(final SolPanelTabBean bean) {
        // Creates a panel tab once validation passes, storing the extended config pretty-printed
        // exactly as the update path does. Invalid JSON there throws inside the try and comes back
        // as a 500.
        LOG.debug("[TWXC]createPanelTab: " + bean);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                Map<String, String> errors = validateCreatePanelTab(bean);
                if(!errors.isEmpty()) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorCollection(errors)).build();
                }
                try {
                    String extendedConfig = bean.getExtendedConfig();
                    String formattedExtendedConfig = null;
                    if (StringUtils.isNotBlank(extendedConfig)) {
                        JSONObject jsonObject = new JSONObject(extendedConfig);
                        formattedExtendedConfig = jsonObject.toString(4);
                    }
                    SolPanelTab solPanelTab = entityService.getPanelTabDao().createOrUpdate(bean.getAccountId(), bean.getProjectKey(),
                            bean.getIssueTypeId(), bean.getTabName(), bean.getWeight(), bean.getCallType(), bean.getPath(), formattedExtendedConfig);
                    Map<String, Object> panelTab = getPanelTabAsMap(solPanelTab);
                    return Response.ok(panelTab).build();
                }
                catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
                }
            }
        });
        return response;
    }

    @DELETE
    @Path("paneltab/{id}")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deletePanelTab(final @PathParam("id") Integer id) {
        // Deletes only when the tab exists; the answer is always an empty 200.
        LOG.debug("[TWXC]deletePanelTab: " + id);
        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                SolPanelTab solPanelTab = entityService.getPanelTabDao().findById(id);
                if (solPanelTab != null) {
                    entityService.getPanelTabDao().deleteById(id);
                }
                return Response.ok().build();
            }
        });
        return response;
    }

    @GET
    @Path("calltypes")
    @Consumes("application/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCallTypes() {
        // Lists every SolCallType as a value and display pair: the constant name, and its
        // additional name as the label.
        LOG.debug("[TWXC]getCallTypes");

        Response response = transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                List<Map<String, Object>> callTypes = new ArrayList<>();
                for (SolCallType callType : SolCallType.values()) {
                    callTypes.add(getAsMap(callType.name(), callType.additionalName()));
                }
                return Response.ok(callTypes).build();
            }
        });
        return response;
    }

    /**
     * Account id, project key, issue type id and tab name must be non-blank, and weight and call
     * type must be set. On top of that, project key, issue type id and tab name together must be
     * unique; the account id plays no part in that check. A duplicate overwrites any blank-name
     * message under "tabName", because later puts on a key win.
     */
    private Map<String, String> validateCreatePanelTab(final SolPanelTabBean bean)
    {
        Map<String, String> errors = new HashMap<>();
        I18nHelper i18nHelper = authContext.getI18nHelper();
        if (StringUtils.isBlank(bean.getAccountId())) {
            errors.put("accountId", i18nHelper.getText("cwx.sol.mapping.entry.validationfield.empty.error"));
        }
        if (StringUtils.isBlank(bean.getProjectKey())) {
            errors.put("projectKey", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        if (StringUtils.isBlank(bean.getIssueTypeId())) {
            errors.put("issueTypeId", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        if (StringUtils.isBlank(bean.getTabName())) {
            errors.put("tabName", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        if (bean.getWeight() == null) {
            errors.put("weight", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        if (bean.getCallType() == null) {
            errors.put("callType", i18nHelper.getText("cwx.sol.mapping.entry.validation.field.empty.error"));
        }
        SolPanelTab existingSolPanelTab = entityService.getPanelTabDao().findByParams(bean.getProjectKey(), bean.getIssueTypeId(), bean.getTabName());
        if (existingSolPanelTab != null) {
            errors.put("tabName", i18nHelper.getText("cwx.sol.mapping.entry.validation.combination.exists.error"));
        }
        return errors;
    }

    /**
     * Issue-specific JSON form of a tab. Unlike getPanelTabAsMap, the path is rendered with the
     * issue available as "issue", and the extended config is left out.
     */
    private Map<String, Object> getInitialPanelTabAsMap(Issue issue, SolPanelTab panelTab) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", panelTab.getID());
        mapping.put("accountId", panelTab.getAccountId());
        mapping.put("projectKey", panelTab.getProjectKey());
        mapping.put("issueTypeId", panelTab.getIssueTypeId());
        mapping.put("tabName", panelTab.getTabName());
        mapping.put("weight", panelTab.getWeight());
        mapping.put("callType", panelTab.getCallType());
        String path = panelTab.getPath();

        IssueValueProvider issueValueProvider = new IssueValueProvider(issue);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("issue", issueValueProvider);

        try
        {
            LOG.debug("[TWXC]template: " + path);
            // If rendering fails, the error is logged and the raw template path is kept, so both
            // the path and the url below are built from unrendered text.
            path = templateRenderer.renderFragment(path, context);
        }
        catch (Exception e)
        {
            String message = "[TWXC][getInitialPanelTabAsMap] error while rendering path :" + path + "):" +"\n";
            LOG.error(message, e);
        }

        mapping.put("path", path);

        // The url depends on the call type: RELATION gives the relations prefix and DETAIL the
        // attribute values prefix, each followed by the path without its leading slash, and any
        // other type gives "". For example, a rendered path "/123" under RELATION becomes
        // "/aob/object/detail/relations/123", which getPanelData's prefix check accepts.
        String url = "";
        if (panelTab.getCallType() == SolCallType.RELATION) {
            url = "/aob/object/detail/relations/" + StringUtils.removeStart(path, "/");
        }
        else if (panelTab.getCallType() == SolCallType.DETAIL) {
            url = "/aob/object/detail/attributevalues/" + StringUtils.removeStart(path, "/");
        }
        mapping.put("url", url);
        // The method is always "POST", one of the two methods getPanelData accepts.
        mapping.put("method", "POST");

        return mapping;
    }

    /**
     * Admin form of a tab: the raw stored path and extended config, with the url derived from the
     * raw path by the same call-type rule as getInitialPanelTabAsMap.
     */
    private Map<String, Object> getPanelTabAsMap(SolPanelTab panelTab) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("id", panelTab.getID());
        mapping.put("accountId", panelTab.getAccountId());
        mapping.put("projectKey", panelTab.getProjectKey());
        mapping.put("issueTypeId", panelTab.getIssueTypeId());
        mapping.put("tabName", panelTab.getTabName());
        mapping.put("weight", panelTab.getWeight());
        mapping.put("callType", panelTab.getCallType());
        mapping.put("path", panelTab.getPath());
        mapping.put("extendedConfig", panelTab.getExtendedConfig());
        String url = "";
        if (panelTab.getCallType() == SolCallType.RELATION) {
            url = "/aob/object/detail/relations/" + StringUtils.removeStart(panelTab.getPath(), "/");
        }
        else if (panelTab.getCallType() == SolCallType.DETAIL) {
            url = "/aob/object/detail/attributevalues/" + StringUtils.removeStart(panelTab.getPath(), "/");
        }
        mapping.put("url", url);
        mapping.put("method", "POST");
        return mapping;
    }

    @GET
    @Path("licensecheck")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLicensed() {
        // Answers {"isValid": true|false} from the license checker; the call runs without a
        // transaction because it does not touch stored entities.
        return Response.ok(Collections.singletonMap("isValid", licenseValidityChecker.isLicenseValid())).build();
    }
}
