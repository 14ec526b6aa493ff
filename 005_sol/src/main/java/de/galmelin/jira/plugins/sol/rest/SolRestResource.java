/*
 * Serves a JAX-RS REST resource mounted at sol, and every endpoint runs its work through
 * transactionTemplate.execute. Account-gated endpoints read the logged-in user and take the
 * account id from the cwx-sol-account header. They test both with isAccountValid, then hand off to
 * SolRestDataUtil, the operation service or the event-handler DAO; a failed test gets the 403 from
 * getAccountErrorResponse. Most of them put the user read at entry back into authContext before
 * replying. Admin endpoints check isAdmin before opening a transaction and manage stored accounts,
 * whose maps always go out with a masked password that updateAccount and createAccount skip when
 * it comes back.
 */
package de.galmelin.jira.plugins.sol.rest;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.v2.issue.builder.BeanBuilderFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.clients.JiraConnector;
import de.galmelin.jira.plugins.sol.clients.RestCallResult;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.enums.SolObjectPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.licensing.LicenseValidityChecker;
import de.galmelin.jira.plugins.sol.rest.bean.SolAccountBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolEventHandlerBean;
import de.galmelin.jira.plugins.sol.rest.bean.SolFormBean;
import de.galmelin.jira.plugins.sol.rest.helper.MessageCollector;
import de.galmelin.jira.plugins.sol.services.SolEntityService;
import de.galmelin.jira.plugins.sol.services.SolInternalRestCallService;
import de.galmelin.jira.plugins.sol.services.SolOperationService;
import de.galmelin.jira.plugins.sol.utils.SolFormConverter;
import de.galmelin.jira.plugins.sol.utils.SolRestDataUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Class SolRestResource.
 */
@Component
@Path("sol")
@PublicApi
public class SolRestResource {

    /**
     * The Constant LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SolRestResource.class);
    
    /**
     * The transaction template.
     */
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    
    /**
     * The bean builder factory.
     */
    @ComponentImport
    private final BeanBuilderFactory beanBuilderFactory;
    
    /** The entity service. */
    private final SolEntityService entityService;
    
    /** The jira connector. */
    private final JiraConnector jiraConnector;
    
    /** The rest call service. */
    private final SolInternalRestCallService restCallService;
    
    /** The auth context. */
    private final JiraAuthenticationContext authContext;
    
    /** The operation service. */
    private final SolOperationService solOperationService;
    
    /** The license validity checker. */
    private final LicenseValidityChecker licenseValidityChecker;
    
    /** The user manager. */
    @ComponentImport
    private final UserManager userManager;
    
	/**
	 * Instantiates a new sol rest resource.
	 *
	 * @param transactionTemplate the transaction template
	 * @param beanBuilderFactory the bean builder factory
	 * @param entityService the entity service
	 * @param jiraConnector the jira connector
	 * @param restCallService the rest call service
	 * @param authContext the auth context
	 * @param solOperationService the sol operation service
	 * @param licenseValidityChecker the license validity checker
	 * @param userManager the user manager
	 */
    @Autowired
    public SolRestResource(
        final TransactionTemplate transactionTemplate,
        final BeanBuilderFactory beanBuilderFactory,
        final SolEntityService entityService,
        final JiraConnector jiraConnector,
        final SolInternalRestCallService restCallService,
        final JiraAuthenticationContext authContext,
        final SolOperationService solOperationService,
        final LicenseValidityChecker licenseValidityChecker,
        final UserManager userManager
        )
    {
        // Spring supplies every collaborator through this constructor. The fields are final and
        // shared by all requests, so per-request values such as the user and the account id live
        // only in local variables of each callback.
        this.transactionTemplate = transactionTemplate;
        this.beanBuilderFactory = beanBuilderFactory;
        this.entityService = entityService;
        this.jiraConnector = jiraConnector;
        this.restCallService = restCallService;
        this.authContext = authContext;
        this.solOperationService = solOperationService;
        this.licenseValidityChecker = licenseValidityChecker;
        this.userManager = userManager;
    }
    
    /**
     * Gets the application object list.
     *
     * @param headers the headers
     * @param request the request
     * @return the application object list
     */
    @POST
    @Path("/aob/object/list/applicationobject/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getApplicationObjectList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists the application objects. SolRestDataUtil builds the map with no input from the
        // request, so the account check is the only step that depends on the request.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            // Runs inside the transaction opened by transactionTemplate. The Response it returns
            // becomes the return value of execute and so of the endpoint.
            public Response doInTransaction()
            {
                // Read before anything else, so the same user can be matched against the account
                // here and put back after the data call.
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                // Holds the first value of the cwx-sol-account header, or null when the header is
                // absent or has no values.
                final String accountId = getAccountFromHeader(headers);
                // True only when the license is valid, the account exists with status ACTIVE, and
                // its userKey equals the caller's key or name. Any other combination falls through
                // to the 403 below.
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfApplicationObject();
                    LOG.debug("[TWXC]map: " + map);
                    // Puts back the user read at entry, so whatever user the data call left in the
                    // authentication context is replaced by the caller before the response is
                    // built.
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                // Reached for an anonymous caller, an unknown or inactive account, a userKey
                // mismatch or an invalid license. The 403 body carries the account id that was
                // sent, which may be null.
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the project list.
     *
     * @param headers the headers
     * @param request the request
     * @return the project list
     */
    @POST
    @Path("/aob/object/list/project/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProjectList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Same gate as the application-object list, but the map holds the projects and no request
        // value is passed to the lookup.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfProject();
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the event list.
     *
     * @param headers the headers
     * @param request the request
     * @return the event list
     */
    @POST
    @Path("/aob/object/list/eventtype/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists the event types under the same account gate. No request body parameter is
        // declared, so the POST body is never read.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfEventTypes();
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the issue type list.
     *
     * @param headers the headers
     * @param request the request
     * @return the issue type list
     */
    @POST
    @Path("/aob/object/list/issuetype/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssueTypeList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists issue types without a project filter. The project-scoped variant below shares the
        // path prefix issuetype/ and adds a key segment.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfIssueType();
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the issue type list for project.
     *
     * @param projectKey the project key
     * @param headers the headers
     * @param request the request
     * @return the issue type list for project
     */
    @POST
    @Path("/aob/object/list/issuetype/{projectKey}/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssueTypeListForProject(@PathParam("projectKey") final String projectKey, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists the issue types of the one project named in the path.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    // The key is upper-cased first, so abc and ABC reach the same project.
                    // StringUtils.upperCase passes a null key through as null instead of throwing.
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfIssueTypeForProject(StringUtils.upperCase(projectKey));
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the issue list for project.
     *
     * @param projectKey the project key
     * @param headers the headers
     * @param request the request
     * @return the issue list for project
     */
    @POST
    @Path("/aob/object/list/issue/{projectKey}/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssueListForProject(@PathParam("projectKey") final String projectKey, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists the issues of one project under the account gate.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    // Upper-casing the key means a request for demo lists the issues of project
                    // DEMO.
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfIssuesForProject(StringUtils.upperCase(projectKey));
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the worklog list for issue.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the worklog list for issue
     */
    @POST
    @Path("/aob/object/list/worklog/{issueKey}/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorklogListForIssue(@PathParam("issueKey") final String issueKey, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists the worklogs of one issue.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    // An issue key sent as abc-12 is looked up as ABC-12. Only the letters change;
                    // the number part stays as it is.
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfWorklogsForIssue(StringUtils.upperCase(issueKey));
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the comment list for issue.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the comment list for issue
     */
    @POST
    @Path("/aob/object/list/comments/{issueKey}/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCommentListForIssue(@PathParam("issueKey") final String issueKey, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lists the comments of one issue and normalises the key the same way as the worklog list.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfCommentsForIssue(StringUtils.upperCase(issueKey));
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the activity pattern list.
     *
     * @param headers the headers
     * @param request the request
     * @return the activity pattern list
     */
    @POST
    @Path("/aob/object/list/activitypattern/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getActivityPatternList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the activity-pattern list. Like the other pattern lists, it takes no input
        // besides the account header.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfActivityPattern();
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the event pattern list.
     *
     * @param headers the headers
     * @param request the request
     * @return the event pattern list
     */
    @POST
    @Path("/aob/object/list/eventpattern/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventPatternList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the event-pattern list under the same gate.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfEventPattern();
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the operation pattern list.
     *
     * @param headers the headers
     * @param request the request
     * @return the operation pattern list
     */
    @POST
    @Path("/aob/object/list/operation/*")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getOperationPatternList(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the operation-pattern list under the same gate.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectListOfOperationPattern();
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the comments related to issue.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the comments related to issue
     */
    @POST
    @Path("/aob/object/detail/relations/issue/{issueKey}/has/comment")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCommentsRelatedToIssue(@PathParam("issueKey") final String issueKey, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the issue-to-comment relation map for one issue.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    // The relation lookup receives the upper-cased key. The path ends in
                    // has/comment, which sets it apart from the worklog relation endpoint below.
                    final Map<String, Object> map = SolRestDataUtil.getObjectRelationIssueHasComment(StringUtils.upperCase(issueKey));
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the worklogs related to issue.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the worklogs related to issue
     */
    @POST
    @Path("/aob/object/detail/relations/issue/{issueKey}/has/worklog")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorklogsRelatedToIssue(@PathParam("issueKey") final String issueKey, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the issue-to-worklog relation map for one issue.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    final Map<String, Object> map = SolRestDataUtil.getObjectRelationIssueHasWorklog(StringUtils.upperCase(issueKey));
                    LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the log entries related to remote object.
     *
     * @param objectType the object type
     * @param objectKey the object key
     * @param logEntryId the log entry id
     * @param logLevel the log level
     * @param mode the mode
     * @param headers the headers
     * @param request the request
     * @return the log entries related to remote object
     */
    @POST
    @Path("/aob/object/detail/relations/{objectType}/{objectKey}/has/logentry/{logEntryId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLogEntriesRelatedToRemoteObject(@PathParam("objectType") final String objectType, @PathParam("objectKey") final String objectKey,
    		@PathParam("logEntryId") final String logEntryId, @QueryParam("loglevel") final String logLevel, @QueryParam("mode") final String mode,
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the log entries linked either to a remote object or to an issue, as chosen by
        // the mode query parameter. logEntryId is only logged and takes no part in the lookup.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
            	// Guarded so the five string concatenations are built only when debug logging is
            	// on.
            	if (LOG.isDebugEnabled()){
                    LOG.debug("[TWXC]@PathParam objectType: " + objectType);
                    LOG.debug("[TWXC]@PathParam objectKey: " + objectKey);
                    LOG.debug("[TWXC]@PathParam logEntryId: " + logEntryId);
                    LOG.debug("[TWXC]@@QueryParam logLevel: " + logLevel);
                    LOG.debug("[TWXC]@@QueryParam mode: " + mode);
            	}
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	// The level filter defaults to ERROR when loglevel is missing or blank. A sent
                	// value such as warn is used instead and becomes WARN by the upper-casing
                	// below.
                	String logLevelSearch = "ERROR";
                	if (StringUtils.isNotBlank(logLevel)){
                		logLevelSearch = logLevel;
                	}
                	Map<String, Object> map = null;
                	// The match ignores case, so mode=Remote also picks the remote branch. A
                	// missing mode gives false and falls to the issue branch.
                	if (StringUtils.equalsAnyIgnoreCase(mode, "remote")){
                        // Remote branch: objectType, objectKey and the level are all upper-cased,
                        // and the lookup is scoped to the caller's account id through
                        // entityService.
                        map = SolRestDataUtil.getObjectRelationRemoteObjectHasLogEntry(
                        		entityService, accountId, StringUtils.upperCase(objectType),
                        		StringUtils.upperCase(objectKey), StringUtils.upperCase(logLevelSearch));
                	} else {
                        // Issue branch: objectType is ignored and objectKey serves as the issue
                        // key, again scoped by the account id.
                        map = SolRestDataUtil.getObjectRelationIssueHasLogEntry(entityService, accountId,
                        		StringUtils.upperCase(objectKey), StringUtils.upperCase(logLevelSearch));
                	}
    				LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Post detail attribute values.
     *
     * @param solObjectPatternName the sol object pattern name
     * @param key the key
     * @param headers the headers
     * @param request the request
     * @return the response
     */
    @POST
    @Path("/aob/object/detail/attributevalues/{objectPattern}/{key}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response postDetailAttributeValues(@PathParam("objectPattern") final String solObjectPatternName, 
    		@PathParam("key") final String key, @Context final HttpHeaders headers, 
    		@Context final HttpServletRequest request){
    	// The pattern name is converted before the transaction. Only ISSUE, WORKLOG, COMMENT and
    	// LOGENTRY select a builder; any other result keeps the empty map and still answers 200
    	// with an empty JSON object.
    	final SolObjectPattern solObjectPattern = SolObjectPattern.getEnum(solObjectPatternName);
    	if (LOG.isDebugEnabled()){
        	LOG.debug("[TWXC]@PathParam objectPattern: " + solObjectPattern);
    		LOG.debug("[TWXC]@PathParam key: " + key);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	// Starts as an immutable empty map, so a pattern that matches no branch still
                	// yields a non-null JSON body.
                	Map<String, Object> map = Collections.emptyMap();
                	// Issue attributes are built through beanBuilderFactory from the key alone.
                	// The other branches also use the Jira connector and the incoming servlet
                	// request.
                	if (solObjectPattern == SolObjectPattern.ISSUE){
                		// Each branch puts the caller back in a finally block, so the user is
                		// restored even when the builder throws. The exception itself still
                		// propagates out of execute.
                		try{
                            map = SolRestDataUtil.getIssueDetailAttributeValues(beanBuilderFactory, key);
                		} finally {
                            authContext.setLoggedInUser(currentUser);
                		}
                	} else if (solObjectPattern == SolObjectPattern.WORKLOG){
                		try{
                            // Worklog attributes are fetched through jiraConnector with the
                            // incoming request. The key is passed as received, not upper-cased.
                            map = SolRestDataUtil.getWorklogDetailAttributeValues(key, jiraConnector, request);
                		} finally {
                            authContext.setLoggedInUser(currentUser);
                		}
                	} else if (solObjectPattern == SolObjectPattern.COMMENT){
                		try{
                            map = SolRestDataUtil.getCommentDetailAttributeValues(key, jiraConnector, request);
                		} finally {
                            authContext.setLoggedInUser(currentUser);
                		}
                	} else if (solObjectPattern == SolObjectPattern.LOGENTRY){
                		try{
                            // Log-entry attributes also need the entity service and the account
                            // id, so the entries are looked up within the caller's account.
                            map = SolRestDataUtil.getLogEntryDetailAttributeValues(entityService, accountId, key, jiraConnector, request);
                		} finally {
                            authContext.setLoggedInUser(currentUser);
                		}
                	}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Post detail values.
     *
     * @param solObjectPatternName the sol object pattern name
     * @param key the key
     * @param headers the headers
     * @param request the request
     * @return the response
     */
    @POST
    @Path("/aob/object/detail/{objectPattern}/{key}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response postDetailValues(@PathParam("objectPattern") final String solObjectPatternName, 
    		@PathParam("key") final String key, @Context final HttpHeaders headers, 
    		@Context final HttpServletRequest request){
    	// Converts the pattern name once, outside the transaction, so the callback captures a
    	// final enum value.
    	final SolObjectPattern solObjectPattern = SolObjectPattern.getEnum(solObjectPatternName);
    	if (LOG.isDebugEnabled()){
        	LOG.debug("[TWXC]@PathParam objectPattern: " + solObjectPattern);
    		LOG.debug("[TWXC]@PathParam key: " + key);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	// Stays as the reply when none of the four checks below match.
                	Map<String, Object> map = Collections.emptyMap();
                	// The four checks are separate if statements, but an enum value equals at most
                	// one constant, so at most one assignment happens.
                	if (solObjectPattern == SolObjectPattern.ISSUE){
                		// Plain details take only the key. Only the log-entry variant below needs
                		// the account.
                		map = SolRestDataUtil.getIssueDetails(key);
                	}
                	if (solObjectPattern == SolObjectPattern.WORKLOG){
                		map = SolRestDataUtil.getWorklogDetails(key);
                	}
                	if (solObjectPattern == SolObjectPattern.COMMENT){
                		map = SolRestDataUtil.getCommentDetails(key);
                	}
                	if (solObjectPattern == SolObjectPattern.LOGENTRY){
                		// Log-entry details are scoped to the caller's account id through the
                		// entity service.
                		map = SolRestDataUtil.getLogEntryDetails(entityService, accountId, key);
                	}
                	LOG.debug("[TWXC]map: " + map);
                    // Reached only after the data call returns normally. If a builder throws, this
                    // line is skipped and the user is not put back here.
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Post sol event handler.
     *
     * @param eventPatternName the event pattern name
     * @param eventTypeId the event type id
     * @param activityPattern the activity pattern
     * @param projectKey the project key
     * @param issueTypeId the issue type id
     * @param customerRef the customer ref
     * @param headers the headers
     * @param request the request
     * @return the response
     */
    @POST
    @Path("/aob/activity/registration/form/{eventPattern}/{eventTypeId}/{activityPattern}/{projectKey}/{issueTypeId}/{customerRef}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response postSolEventHandler(@PathParam("eventPattern") final String eventPatternName, 
    		@PathParam("eventTypeId") final String eventTypeId, @PathParam("activityPattern") final SolActivityPattern activityPattern,
    		@PathParam("projectKey") final String projectKey, @PathParam("issueTypeId") final String issueTypeId, 
    		@PathParam("customerRef") final String customerRef, @Context final HttpHeaders headers,
    		@Context final HttpServletRequest request){
    	// Reads the stored form of an event handler. Of the six path segments, only customerRef
    	// picks the handler; the rest are only logged. activityPattern is converted to its enum by
    	// JAX-RS before this method runs.
    	final SolEventPattern eventPattern = SolEventPattern.getEnum(eventPatternName);
    	if (LOG.isDebugEnabled()){
        	LOG.debug("[TWXC]@PathParam projectKey: " + projectKey);
        	LOG.debug("[TWXC]@PathParam issueTypeId: " + issueTypeId);
        	LOG.debug("[TWXC]@PathParam eventPattern: " + eventPattern);
        	LOG.debug("[TWXC]@PathParam eventTypeId: " + eventTypeId);
        	LOG.debug("[TWXC]@PathParam activityPattern: " + activityPattern);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                        // Passes both the caller's account id and customerRef to the DAO. The
                        // result goes straight into getFormMap, which builds the map sent back.
                        final SolEventHandler solEventHandler = entityService.getEventHandlerDao().findByAccountAndRef(accountId, customerRef);
                    	map = SolRestDataUtil.getFormMap(solEventHandler);
                	}catch (Exception e){
                		LOG.error(e.getMessage(), e);
                		return Response.serverError().entity(e.getMessage()).build();
                	}finally{
                        authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Put sol event handler.
     *
     * @param eventPatternName the event pattern name
     * @param eventTypeId the event type id
     * @param activityPattern the activity pattern
     * @param projectKey the project key
     * @param issueTypeId the issue type id
     * @param customerRef the customer ref
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the response
     */
    @PUT
    @Path("/aob/activity/registration/form/{eventPattern}/{eventTypeId}/{activityPattern}/{projectKey}/{issueTypeId}/{customerRef}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response putSolEventHandler(@PathParam("eventPattern") final String eventPatternName, 
    		@PathParam("eventTypeId") final String eventTypeId, @PathParam("activityPattern") final SolActivityPattern activityPattern,
    		@PathParam("projectKey") final String projectKey, @PathParam("issueTypeId") final String issueTypeId, 
    		@PathParam("customerRef") final String customerRef, final SolFormBean formBean, @Context final HttpHeaders headers,
    		@Context final HttpServletRequest request){
    	// The pattern conversion and the form-to-bean conversion both run before the transaction,
    	// so a conversion that throws leaves the endpoint without opening one.
    	final SolEventPattern eventPattern = SolEventPattern.getEnum(eventPatternName);
    	final SolEventHandlerBean bean = SolFormConverter.getSolEventHandlerBean(formBean);
    	if (LOG.isDebugEnabled()){
        	LOG.debug("[TWXC]@PathParam projectKey: " + projectKey);
        	LOG.debug("[TWXC]@PathParam issueTypeId: " + issueTypeId);
        	LOG.debug("[TWXC]@PathParam eventPattern: " + eventPattern);
        	LOG.debug("[TWXC]@PathParam eventTypeId: " + eventTypeId);
        	LOG.debug("[TWXC]@PathParam activityPattern: " + activityPattern);
        	LOG.debug("[TWXC]body: " + bean.toString());
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	// Starts as SUCCESS and switches to ERROR only on a SolException. The value
                	// becomes part of the message code below.
                	String result = "SUCCESS";
                	try{
                    	// org.json builds the object from the bean's getters. Its string form is
                    	// the configuration text passed to createOrUpdate.
                    	final JSONObject json = new JSONObject(bean);
                    	LOG.debug("[TWXC]json: " + json);
                        // Passes the account, the upper-cased project key, the issue type, the
                        // event pattern, the event type, the activity pattern, customerRef, the
                        // literal async and the JSON text.
                        entityService.getEventHandlerDao().createOrUpdate(accountId, StringUtils.upperCase(projectKey), issueTypeId, eventPattern, eventTypeId, activityPattern, customerRef, "async", json.toString());
                    } catch (SolException e) {
                    	LOG.error("[TWXC]Could not register solEventhandler", e);
                    	result = "ERROR";
					} finally {
                        authContext.setLoggedInUser(currentUser);
            		}
                	final MessageCollector messages = new MessageCollector();
                	// After a SolException the message code reads EVENTHANDLER_CREATE_ERROR with
                	// the text ERROR on creation of eventhandler. Otherwise the code is
                	// EVENTHANDLER_CREATE_SUCCESS. In both cases the message is keyed by
                	// customerRef.
                	messages.addMessage(customerRef, "EVENTHANDLER_CREATE_" + result,
                			result + " on creation of eventhandler", "grey", false);
                    return Response.ok(messages).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Delete sol event handler.
     *
     * @param eventPatternName the event pattern name
     * @param eventTypeId the event type id
     * @param activityPattern the activity pattern
     * @param projectKey the project key
     * @param issueTypeId the issue type id
     * @param customerRef the customer ref
     * @param headers the headers
     * @param request the request
     * @return the response
     */
    @DELETE
    @Path("/aob/activity/registration/form/{eventPattern}/{eventTypeId}/{activityPattern}/{projectKey}/{issueTypeId}/{customerRef}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteSolEventHandler(@PathParam("eventPattern") final String eventPatternName, 
    		@PathParam("eventTypeId") final String eventTypeId, 
    		@PathParam("activityPattern") final SolActivityPattern activityPattern,
    		@PathParam("projectKey") final String projectKey, @PathParam("issueTypeId") final String issueTypeId, 
    		@PathParam("customerRef") final String customerRef, @Context final HttpHeaders headers,
    		@Context final HttpServletRequest request){
    	// Deletes the handler picked by the caller's account and customerRef. The other path
    	// segments appear only in the debug log.
    	final SolEventPattern eventPattern = SolEventPattern.getEnum(eventPatternName);
    	if (LOG.isDebugEnabled()){
        	LOG.debug("[TWXC]@PathParam projectKey: " + projectKey);
        	LOG.debug("[TWXC]@PathParam issueTypeId: " + issueTypeId);
        	LOG.debug("[TWXC]@PathParam eventPattern: " + eventPattern);
        	LOG.debug("[TWXC]@PathParam activityPattern: " + activityPattern);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
			@Override
			public Response doInTransaction() {
				// The whole body, account check included, sits in one try, so any exception
				// becomes a 500 carrying its message. This endpoint never resets the logged-in
				// user.
				try{
	                final ApplicationUser currentUser = authContext.getLoggedInUser();
	                final String accountId = getAccountFromHeader(headers);
	                if(isAccountValid(currentUser, accountId)){
	                	SolEventHandler solEventHandler = entityService.getEventHandlerDao().findByAccountAndRef(accountId, customerRef);
	    				// A missing handler is not an error, because the reply below reports
	    				// success either way, so a repeated delete still answers 200.
	    				if (solEventHandler != null) {
	    					entityService.getEventHandlerDao().delete(solEventHandler);
	                    	LOG.debug("[TWXC]deleted EventHandler with id: " + solEventHandler.getID());
	    				}
	                	final MessageCollector messages = new MessageCollector();
	                	messages.addMessage(customerRef, "EVENTHANDLER_DELETE_SUCCESS",
	                			"SUCCESS on deletion of eventhandler", "grey", false);
	                    // The reply is 200 with a grey, unflagged success message keyed by
	                    // customerRef.
	                    return Response.ok(messages).build();
	                }
	            return getAccountErrorResponse(accountId);
				} catch (Exception e) {
		            return Response.serverError().entity(e.getMessage()).build();
				}
			}
         });
    }
    
    /**
     * Gets the issue create form data.
     *
     * @param projectKey the project key
     * @param issueTypeId the issue type id
     * @param headers the headers
     * @param request the request
     * @return the issue create form data
     */
    @POST
    @Path("/aob/object/form/issue/{projectKey}/{issueTypeId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssueCreateFormData(@PathParam("projectKey") final String projectKey, 
    		@PathParam("issueTypeId") final String issueTypeId, @Context final HttpHeaders headers,
    		@Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam projectKey: " + projectKey);
    		LOG.debug("[TWXC]@PathParam issueTypeId: " + issueTypeId);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	// Builds the create form for the upper-cased project and the given issue
                    	// type through the Jira connector, passing the servlet request along.
                    	map = SolRestDataUtil.getIssueCreateFormMap(StringUtils.upperCase(projectKey), issueTypeId, jiraConnector, request);
	                } finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the issue create form data.
     *
     * @param projectKey the project key
     * @param issueTypeId the issue type id
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the issue create form data
     */
    @PUT
    @Path("/aob/object/form/issue/{projectKey}/{issueTypeId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setIssueCreateFormData(@PathParam("projectKey") final String projectKey, 
    		@PathParam("issueTypeId") final String issueTypeId, final SolFormBean formBean, 
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam projectKey: " + projectKey);
    		LOG.debug("[TWXC]@PathParam issueTypeId: " + issueTypeId);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	// The form bean becomes a JSON object through its getters, and that object
                    	// is what the create call reads the field values from.
                    	final JSONObject json = new JSONObject(formBean);
                    	// projectKey goes to the create call as received, without upper-casing,
                    	// together with the user read at entry.
                    	map = SolRestDataUtil.createIssueFromJSON(currentUser, projectKey, issueTypeId, json, jiraConnector, request);
	                } finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the issue edit form data.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the issue edit form data
     */
    @POST
    @Path("/aob/object/form/issue/{issueKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIssueEditFormData(@PathParam("issueKey") final String issueKey,
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	// The edit form is built from the issue key as received, using
                    	// beanBuilderFactory as well as the connector.
                    	map = SolRestDataUtil.getIssueEditFormMap(beanBuilderFactory, issueKey, jiraConnector, request);
	                } finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the issue edit form data.
     *
     * @param issueKey the issue key
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the issue edit form data
     */
    @PUT
    @Path("/aob/object/form/issue/{issueKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setIssueEditFormData(@PathParam("issueKey") final String issueKey, 
    		final SolFormBean formBean, @Context final HttpHeaders headers,
    		@Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	final JSONObject json = new JSONObject(formBean);
                    	// Passes the caller, the issue key and the form as JSON. The map returned
                    	// by the update is sent back with 200. If the update throws, no response
                    	// is built and the exception leaves execute after the user is put back.
                    	map = SolRestDataUtil.updateIssueFromJSON(currentUser, issueKey, json, jiraConnector, request);
                	} finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the worklog create form data.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the worklog create form data
     */
    @POST
    @Path("/aob/object/form/worklog/{issueKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorklogCreateFormData(@PathParam("issueKey") final String issueKey, 
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                		// Builds the worklog create form for the issue key as sent, through the
                		// connector and the incoming request.
                		map = SolRestDataUtil.getWorklogCreateFormMap(issueKey, jiraConnector, request);
                    } finally {
                        authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the worklog create form data.
     *
     * @param issueKey the issue key
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the worklog create form data
     */
    @PUT
    @Path("/aob/object/form/worklog/{issueKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setWorklogCreateFormData(@PathParam("issueKey") final String issueKey, 
    		final SolFormBean formBean, @Context final HttpHeaders headers, 
    		@Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	final JSONObject json = new JSONObject(formBean);
                    	// Creates a worklog on the given issue from the form's JSON and passes
                    	// along the user read at entry.
                    	map = SolRestDataUtil.createWorklogFromJSON(currentUser, issueKey, json, jiraConnector, request);
                	} finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the worklog edit form data.
     *
     * @param issueKey the issue key
     * @param worklogId the worklog id
     * @param headers the headers
     * @param request the request
     * @return the worklog edit form data
     */
    @POST
    @Path("/aob/object/form/worklog/{issueKey}/{worklogId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getWorklogEditFormData(@PathParam("issueKey") final String issueKey,
    		@PathParam("worklogId") final String worklogId,
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam worklogId: " + worklogId);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	// Builds the edit form for one worklog, addressed by issue key and
                    	// worklogId, both as sent.
                    	map = SolRestDataUtil.getWorklogEditFormMap(issueKey, worklogId, jiraConnector, request);
	                } finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the worklog edit form data.
     *
     * @param issueKey the issue key
     * @param worklogId the worklog id
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the worklog edit form data
     */
    @PUT
    @Path("/aob/object/form/worklog/{issueKey}/{worklogId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setWorklogEditFormData(@PathParam("issueKey") final String issueKey,
    		@PathParam("worklogId") final String worklogId, final SolFormBean formBean, 
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam worklogId: " + worklogId);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	final JSONObject json = new JSONObject(formBean);
                    	// Updates the worklog named by issueKey and worklogId from the form JSON.
                    	// The map returned by the update becomes the reply body.
                    	map = SolRestDataUtil.updateWorklogFromJSON(currentUser, issueKey, worklogId, json, jiraConnector, request);
                	} finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the comment create form data.
     *
     * @param issueKey the issue key
     * @param headers the headers
     * @param request the request
     * @return the comment create form data
     */
    @POST
    @Path("/aob/object/form/comment/{issueKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCommentCreateFormData(@PathParam("issueKey") final String issueKey, 
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	// Builds the create form for a comment on the given issue.
                    	map = SolRestDataUtil.getCommentCreateFormMap(issueKey, jiraConnector, request);
                    } finally {
                        authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the comment create form data.
     *
     * @param issueKey the issue key
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the comment create form data
     */
    @PUT
    @Path("/aob/object/form/comment/{issueKey}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCommentCreateFormData(@PathParam("issueKey") final String issueKey, 
    		final SolFormBean formBean, @Context final HttpHeaders headers, 
    		@Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	final JSONObject json = new JSONObject(formBean);
                    	// Creates the comment from the form's JSON and passes the user read at
                    	// entry to the create call.
                    	map = SolRestDataUtil.createCommentFromJSON(currentUser, issueKey, json, jiraConnector, request);
                	} finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                   	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the comment edit form data.
     *
     * @param issueKey the issue key
     * @param commentId the comment id
     * @param headers the headers
     * @param request the request
     * @return the comment edit form data
     */
    @POST
    @Path("/aob/object/form/comment/{issueKey}/{commentId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCommentEditFormData(@PathParam("issueKey") final String issueKey,
    		@PathParam("commentId") final String commentId,
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam commentId: " + commentId);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                		// Builds the edit form for one comment, addressed by issue key and
                		// commentId as sent.
                		map = SolRestDataUtil.getCommentEditFormMap(issueKey, commentId, jiraConnector, request);
                	} finally {
                        authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the comment edit form data.
     *
     * @param issueKey the issue key
     * @param commentId the comment id
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the comment edit form data
     */
    @PUT
    @Path("/aob/object/form/comment/{issueKey}/{commentId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCommentEditFormData(@PathParam("issueKey") final String issueKey,
    		@PathParam("commentId") final String commentId, final SolFormBean formBean,
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam issueKey: " + issueKey);
    		LOG.debug("[TWXC]@PathParam commentId: " + commentId);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                    	final JSONObject json = new JSONObject(formBean);
                    	// Updates the comment from the form JSON. An exception still leaves
                    	// execute, after the finally block puts the user back.
                    	map = SolRestDataUtil.updateCommentFromJSON(currentUser, issueKey, commentId, json, jiraConnector, request);
                    } finally {
                        authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }

    /**
     * Gets the event form data.
     *
     * @param eventname the eventname
     * @param headers the headers
     * @param request the request
     * @return the event form data
     */
    @POST
    @Path("/aob/event/form/{eventname}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEventFormData(@PathParam("eventname") final String eventname,
    		@Context final HttpHeaders headers, @Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam eventname: " + eventname);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try {
                		// The form layout for the named event comes from the operation service,
                		// not from SolRestDataUtil.
                		map = solOperationService.getEventFormMap(eventname);
                	} finally {
            			authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the event data.
     *
     * @param eventname the eventname
     * @param formBean the form bean
     * @param headers the headers
     * @param request the request
     * @return the event data
     */
    @PUT
    @Path("/aob/event/form/{eventname}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setEventData(@PathParam("eventname") final String eventname, 
    		final SolFormBean formBean, @Context final HttpHeaders headers, 
    		@Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam eventname: " + eventname);
    		LOG.debug("[TWXC]@PathParam formBean: " + formBean);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	// Stays null only when the try fails, and in that case the method has already
                	// returned a 500.
                	MessageCollector messages = null;
                	try{
                    	final JSONObject json = new JSONObject(formBean);
                        // The remote object key is the value of the OBJECTKEY attribute in the
                        // form, or null when the form has none.
                        final String remoteObjectKey = getRemoteObjectKey(formBean);
                    	LOG.debug("[TWXC]json: " + json);
                    	// The operation service receives the account, the caller, the event name,
                    	// the remote key and the JSON form. The messages it returns are the reply
                    	// body.
                    	messages = solOperationService.handleEventRequest(accountId, currentUser, eventname, remoteObjectKey, json);
                	} catch (Throwable e) {
                		LOG.error("[TWXC]Error in setEventData:\n", e);
                		return Response.serverError().entity(e.getMessage()).build();
            		} finally {
            			authContext.setLoggedInUser(currentUser);
            		}
                	LOG.debug("[TWXC]messages: " + messages);
                    return Response.ok(messages).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Sets the event data with attribute values.
     *
     * @param eventname the eventname
     * @param rawRemoteObject the raw remote object
     * @param headers the headers
     * @param request the request
     * @return the event data with attribute values
     */
    @PUT
    @Path("/aob/event/attributevalues/{eventname}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setEventDataWithAttributeValues(@PathParam("eventname") final String eventname, 
    		final String rawRemoteObject, @Context final HttpHeaders headers, 
    		@Context final HttpServletRequest request){
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam eventname: " + eventname);
    		LOG.debug("[TWXC]@PathParam rawRemoteObject: " + rawRemoteObject);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	MessageCollector messages = null;
                	try{
                    	// Parsed only for logging, but the parse also rejects a body that is not a
                    	// JSON object. org.json throws, and the catch below turns that into a 500
                    	// before the service is called.
                    	final JSONObject json = new JSONObject(rawRemoteObject);
                    	LOG.debug("[TWXC]json: " + json);
                    	// The service receives the raw body string, not the parsed object.
                    	messages = solOperationService.handleEventRequestWithData(accountId, currentUser, eventname, rawRemoteObject);
                	} catch (Throwable e) {
                		LOG.error("[TWXC]Error in setEventDataWithAttributeValues:\n", e);
                		return Response.serverError().entity(e.getMessage()).build();
            		} finally {
            			authContext.setLoggedInUser(currentUser);
            		}
               		LOG.debug("[TWXC]messages: " + messages);
                    return Response.ok(messages).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the start.
     *
     * @param headers the headers
     * @param request the request
     * @return the start
     */
    @POST
    @Path("/start")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getStart(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Returns the same application-object list as getApplicationObjectList, behind the same
        // account gate.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	final Map<String, Object> map = SolRestDataUtil.getObjectListOfApplicationObject();
                	LOG.debug("[TWXC]map: " + map);
                    authContext.setLoggedInUser(currentUser);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Delete handler.
     *
     * @param handlerId the handler id
     * @param headers the headers
     * @param request the request
     * @return the response
     */
    @DELETE
    @Path("/delete/handler/{handlerId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteHandler(@PathParam("handlerId") final Integer handlerId, @Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // The admin check runs before any transaction and ignores the account header. A non-admin
        // gets a 403 with no body.
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
            	// Created before the try, so the success path and the failure path add to the same
            	// collector.
            	MessageCollector messages = new MessageCollector();
            	try {
                    // Deletes by numeric id. JAX-RS converts the segment to Integer, so a
                    // non-numeric segment never reaches this call.
                    entityService.getEventHandlerDao().deleteById(handlerId);
                    LOG.debug("[TWXC]deleted EventHandler with id: " + handlerId);
                    messages.addMessage("/EVENTHANDLER/" + handlerId, "DELETE_EVENTHANDLER_SUCCESS", 
                    		"Successfully deleted eventhandler with id: " + handlerId, "green", false);
                	return Response.ok(messages).build();
				} catch (final Exception e) {
                    messages.addMessage("/EVENTHANDLER/" + handlerId, "DELETE_EVENTHANDLER_SUCCESS", 
                    		"Failed to delete eventhandler with id: " + handlerId, "red", true);
					LOG.error("[TWXC]Error on deleting handler", e);
					return Response.status(Status.CONFLICT).entity(messages).build();
				}
            }
         });
    }
    
    /**
     * Gets the test account connection.
     *
     * @param accountId the account id
     * @return the test account connection
     */
    @GET
    @Path("/test/connection/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTestAccountConnection(@PathParam("id") final String accountId) {
    	// Looks up the account by its string accountId, not by the numeric id the other account
    	// endpoints use.
    	LOG.debug("[TWXC]getTestAccountResultfor account: " + accountId);
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final SolAccount solAccount = entityService.getAccountDao().findByAccountId(accountId);
            	// An unknown account answers 403 with the plain text account not found.
            	if (solAccount == null) {
                    return Response.status(Status.FORBIDDEN).entity("account not found").build();
				}
            	LOG.debug("[TWXC][getTestAccountResultfor] solAccount: " + solAccount);
            	// Serialised as a JSON object with the keys result and info.
            	final Map<String, Object> responseData = new HashMap<String, Object>();
            	// Stays null when the call fails, and responseData then holds only info.
            	RestCallResult restCallResult = null;
            	String result = "Testing connection for account: " + accountId;
            	try {
                	// Issues a GET through the internal rest call service to the account's
                	// testPath, with the other arguments left null.
                	restCallResult = restCallService.get(accountId, null, null, solAccount.getTestPath(), null);
                	responseData.put("result", restCallResult);
				} catch (Exception e) {
					final StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					final String exceptionAsString = sw.toString();
					result += "\nstacktrace: " + exceptionAsString;
					LOG.debug("[TWXC][getTestAccountResultfor]test connection failed for account: " + accountId, e);
				}
            	// info is always present and starts with Testing connection for account: followed
            	// by the id.
            	responseData.put("info", result);
                return Response.ok(responseData).build();
            }
         });
    }
    
    /**
     * Gets the test account.
     *
     * @param headers the headers
     * @param request the request
     * @return the test account
     */
    @GET
    @Path("/test/account")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_PLAIN})
    public Response getTestAccount(@Context final HttpHeaders headers, @Context final HttpServletRequest request){
        // Lets a client check its header and user against an account without fetching any data.
        // Success is plain text; failure is the JSON 403.
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                    return Response.ok("account is valid").build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
    }
    
    /**
     * Gets the accounts.
     *
     * @return the accounts
     */
    @GET
    @Path("/accounts")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAccounts() {
    	LOG.debug("[TWXC]getAccounts");
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                // Every stored account goes through getAccountAsMap, so passwords leave masked. An
                // empty store yields an empty JSON array.
                final List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
            	final SolAccount[] solAccounts = entityService.getAccountDao().getAll();
                for (SolAccount solAccount : solAccounts) {
                	final Map<String, Object> account = getAccountAsMap(solAccount);
                	accounts.add(account);
				}
                return Response.ok(accounts).build();
            }
         });
    }
    
    /**
     * Gets the account.
     *
     * @param id the id
     * @return the account
     */
    @GET
    @Path("/account/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAccount(@PathParam("id") final Integer id) {
    	LOG.debug("[TWXC]getAccount: " + id);
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                // Looks up by the numeric database id. A missing id answers 404, while the
                // connection test answers 403 for an unknown account.
                final SolAccount solAccount = entityService.getAccountDao().findById(id);
                if (solAccount == null) {
                    return Response.status(Status.NOT_FOUND).entity("account not found").build();
                }
            	final Map<String, Object> account = getAccountAsMap(solAccount);
                return Response.ok(account).build();
            }
         });
    }
    
    /**
     * Update account.
     *
     * @param id the id
     * @param map the map
     * @return the response
     */
    @PUT
    @Path("/account/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateAccount(@PathParam("id") final Integer id, final Map<String, Object> map) {
    	// only the keys are logged, the values may contain the password
    	LOG.debug("[TWXC]updateAccount: " + (map != null ? map.keySet() : null));
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
            	// All reads, casts and the save share one try. A bad value, such as a non-string
            	// port or an unknown status name, ends in a 500 with the exception message, and
            	// save is reached only after every key present has been applied.
            	try {
                	final SolAccount solAccount = entityService.getAccountDao().findById(id);
                	if (solAccount == null) {
                        return Response.status(Status.NOT_FOUND).entity("account not found").build();
                	}
                	// Partial update: a field changes only when its key is in the body. A key sent
                	// with a null value sets that field to null.
                	if (map.containsKey("accountId")){
                		solAccount.setAccountId((String)map.get("accountId"));
                	}
                	if (map.containsKey("userKey")){
                		solAccount.setUserKey((String)map.get("userKey"));
                	}
                	if (map.containsKey("description")){
                		solAccount.setDescription((String)map.get("description"));
                	}
                	if (map.containsKey("status")){
                		// valueOf needs the exact enum constant name, such as ACTIVE. Any other
                		// spelling throws IllegalArgumentException and ends in the 500 below.
                		solAccount.setStatus(SolAccountStatus.valueOf((String)map.get("status")));
                	}
                	if (map.containsKey("hostname")){
                		solAccount.setHostname((String)map.get("hostname"));
                	}
                	if (map.containsKey("port")){
                		solAccount.setPort((String)map.get("port"));
                	}
                	if (map.containsKey("contextPath")){
                		solAccount.setContextPath((String)map.get("contextPath"));
                	}
                	if (map.containsKey("username")){
                		solAccount.setUsername((String)map.get("username"));
                	}
                	if (map.containsKey("password")){
                		final String credential = (String)map.get("password");
                		// Skips masked values by setting the password only when it is not made
                		// entirely of asterisks. The mask ********** has 10 asterisks in 10
                		// characters and is ignored, while ab*c has 1 in 4 and is stored. Null and
                		// empty strings give 0 equals 0, so they are ignored too.
                		if (StringUtils.countMatches(credential, '*') != StringUtils.length(credential)){
                    		solAccount.setPassword(credential);
                		}
                	}
                	if (map.containsKey("gatewayUrl")){
                		solAccount.setGatewayUrl((String)map.get("gatewayUrl"));
                	}
                	if (map.containsKey("headerParams")){
                		solAccount.setHeaderParams((String)map.get("headerParams"));
                	}
					if (map.containsKey("testPath")){
						solAccount.setTestPath((String)map.get("testPath"));
					}
                	// Persists all the applied changes together. The reply is the account map
                	// built again, with the password masked.
                	solAccount.save();
                	final Map<String, Object> account = getAccountAsMap(solAccount);
                    return Response.ok(account).build();
            	} catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
        		}
            }
         });
    }
    
    /**
     * Creates the account.
     *
     * @param bean the bean
     * @return the response
     */
    @POST
    @Path("/account")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createAccount(final SolAccountBean bean) {
    	LOG.debug("[TWXC]createAccount: " + bean);
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
            	try {
					// A fresh random UUID, upper-cased, becomes the account id, so ids are 36
					// characters of upper-case hex digits and hyphens and never come from the
					// bean.
					final String accountId = UUID.randomUUID().toString().toUpperCase();
            		String credential = null;
            		// Follows the same mask rule as updateAccount: an all-asterisk, empty or null
            		// password leaves credential null.
            		if (StringUtils.countMatches(bean.getPassword(), '*') != StringUtils.length(bean.getPassword())){
                		credential = bean.getPassword();
            		}
                	// createOrUpdate receives every bean field plus the generated id, and the
                	// entity it returns feeds the response map.
                	final SolAccount solAccount = entityService.getAccountDao().createOrUpdate(
                			accountId,
                			bean.getUserKey(),
                			bean.getDescription(),
                			bean.getStatus(),
                			bean.getHostname(),
                			bean.getPort(),
                			bean.getContextPath(),
                			bean.getUsername(),
                			credential,
                			bean.getGatewayUrl(),
                			bean.getHeaderParams(),
                			bean.getTestPath());
                	final Map<String, Object> account = getAccountAsMap(solAccount);
                    return Response.ok(account).build();
            	} catch (Exception e) {
                    return Response.serverError().entity(e.getMessage()).build();
        		}
            }
         });
    }
    
    /**
     * Delete account.
     *
     * @param id the id
     * @return the response
     */
    @DELETE
    @Path("/account/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAccount(@PathParam("id") final Integer id) {
    	LOG.debug("[TWXC]deleteAccount: " + id);
        if (!isAdmin()) {
            return Response.status(Status.FORBIDDEN).build();
        }
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                // An unknown id is not an error, because the endpoint answers 200 with no body
                // either way.
                final SolAccount solAccount = entityService.getAccountDao().findById(id);
                if (solAccount != null)
                {
                	// The string accountId is read before the row is deleted, because the handlers
                	// are found by that value rather than by the numeric id.
                	final String accountId = solAccount.getAccountId();
                	entityService.getAccountDao().deleteById(id);
                	// Removes each event handler of the account one at a time. A null or empty
                	// array skips the loop.
                	final SolEventHandler[] solEventHandlers = entityService.getEventHandlerDao().findByAccount(accountId);
                    if (solEventHandlers != null && solEventHandlers.length > 0) {
    					for (SolEventHandler solEventHandler : solEventHandlers) {
                        	entityService.getEventHandlerDao().delete(solEventHandler);
    					}
    				}
                }
                return Response.ok().build();
            }
         });
    }
    
    /**
     * Gets the account as map.
     *
     * @param solAccount the sol account
     * @return the account as map
     */
    private Map<String, Object> getAccountAsMap(final SolAccount solAccount) {
    	// Copies eleven keys; headerParams and testPath are not part of this map.
    	final Map<String, Object> account = new HashMap<String, Object>();
    	account.put("id", solAccount.getID());
    	account.put("accountId", solAccount.getAccountId());
    	account.put("userKey", solAccount.getUserKey());
    	account.put("description", solAccount.getDescription());
    	account.put("status", solAccount.getStatus());
    	account.put("hostname", solAccount.getHostname());
    	account.put("port", solAccount.getPort());
    	account.put("contextPath", solAccount.getContextPath());
    	account.put("username", solAccount.getUsername());
    	// Always the fixed ten-asterisk mask, never the stored value. Sending it back unchanged
    	// leaves the password as it is, because the create and update paths ignore all-asterisk
    	// strings.
    	account.put("password", "**********");
    	account.put("gatewayUrl", solAccount.getGatewayUrl());
		return account;
	}

	/**
	 * Searches the issues with the given change number.
	 *
	 * @param changeNumber the change number
	 * @param headers the headers
	 * @param request the request
	 * @return the issues with the change number
	 */
	@POST
    @Path("/aob/object/search/issue/changenumber/{changeNumber}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
	public Response searchIssuesByChangeNumber(@PathParam("changeNumber") final String changeNumber,
			@Context final HttpHeaders headers, @Context final HttpServletRequest request) {
    	if (LOG.isDebugEnabled()){
    		LOG.debug("[TWXC]@PathParam changeNumber: " + changeNumber);
    	}
        return transactionTemplate.execute(new TransactionCallback<Response>()
         {
            public Response doInTransaction()
            {
                final ApplicationUser currentUser = authContext.getLoggedInUser();
                final String accountId = getAccountFromHeader(headers);
                if(isAccountValid(currentUser, accountId)){
                	Map<String, Object> map = null;
                	try{
                		// The change number goes to the search as received, not upper-cased,
                		// together with the caller.
                		map = SolRestDataUtil.getObjectListOfIssuesByChangeNumber(currentUser, changeNumber);
                	} finally {
	                    authContext.setLoggedInUser(currentUser);
	        		}
                	LOG.debug("[TWXC]map: " + map);
                    return Response.ok(map).build();
                }
                return getAccountErrorResponse(accountId);
            }
         });
	}
    
    /**
     * Gets the remote object key.
     *
     * @param formBean the form bean
     * @return the remote object key
     */
    private String getRemoteObjectKey(final SolFormBean formBean) {
		// Scans every attribute entry without stopping, so with several OBJECTKEY entries the last
		// one wins. No matching entry gives null.
		String remoteObjectKey = null;
		// Throws if the form or its attribute list is null. In setEventData that becomes a 500
		// through the Throwable catch.
		for (Map<String, Object> attributeItem : formBean.getForm().getAttributevalues()) {
			// StringUtils.equals is null-safe, so entries without an attribute key are skipped.
			// The cast fails for an attribute value that is not a string.
			if (StringUtils.equals((String)attributeItem.get("attribute"), "OBJECTKEY")){
				remoteObjectKey = (String)attributeItem.get("value");
			}
		}
		return remoteObjectKey;
	}
    
    /**
     * Gets the account from header.
     *
     * @param headers the headers
     * @return the account from header
     */
    private String getAccountFromHeader(HttpHeaders headers) {
    	// Reads the header through JAX-RS HttpHeaders, which matches header names
    	// case-insensitively.
    	List<String> tokens = headers.getRequestHeader("cwx-sol-account");
    	if (tokens != null && !tokens.isEmpty()){
    		// Only the first value counts when the header is sent more than once.
    		return tokens.get(0);
    	}
		return null;
	}
	
	/**
	 * Checks if is account valid.
	 *
	 * @param user the user
	 * @param accountId the account id
	 * @return true, if is account valid
	 */
	public boolean isAccountValid(final ApplicationUser user, final String accountId){
        // Logs the user key before the lookup, or null for an anonymous caller.
        LOG.debug("[TWXC]checking account: " + accountId + " for userKey " + (user != null ? user.getKey() : null));
        // The lookup runs first, so it happens even when the license check below fails.
        final SolAccount account = getAccount(accountId);
        // Three preconditions are checked in order: a valid license, an existing account and a
        // logged-in user. The && stops at the first false.
        if (licenseValidityChecker.isLicenseValid() && account != null && user != null){
			// The account's userKey may hold either the user's key or the user's name. For
			// example, an account with userKey user1 matches a user whose key is something else
			// but whose name is user1.
			if (account.getStatus() == SolAccountStatus.ACTIVE 
					&& (StringUtils.equals(account.getUserKey(), user.getKey())
							|| StringUtils.equals(account.getUserKey(), user.getName()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the logged in user is an admin or a system admin.
	 *
	 * @return true, if is admin
	 */
	private boolean isAdmin(){
		// An anonymous caller is never an admin.
		final ApplicationUser user = authContext.getLoggedInUser();
		if (user == null){
			return false;
		}
		final UserKey userKey = new UserKey(user.getKey());
		// Either system-admin or admin rights are enough. SAL's UserManager is queried with a
		// UserKey built from the user's key.
		return userManager.isSystemAdmin(userKey) || userManager.isAdmin(userKey);
	}
	
	/**
	 * Gets the account.
	 *
	 * @param accountId the account id
	 * @return the account
	 */
	private SolAccount getAccount(String accountId) {
		// Looks up by the string accountId taken from the header, not by the numeric id.
		return entityService.getAccountDao().findByAccountId(accountId);
	}
	
	/**
	 * Gets the account error response.
	 *
	 * @param accountId the account id
	 * @return the account error response
	 */
	private Response getAccountErrorResponse(String accountId) {
        // The collector records an account error for the id that was sent, and that record is the
        // JSON body of the 403.
        final MessageCollector messages = new MessageCollector();
        messages.addAccountError(accountId);
        // The explicit JSON type matters for getTestAccount, which otherwise produces text/plain.
        // Every account-gated endpoint uses this 403.
        return Response.status(Status.FORBIDDEN).entity(messages).type(MediaType.APPLICATION_JSON).build();
	}
}
