/*
 * Turns events from a remote system into Jira issue work. An event name resolves to stored event
 * mappings, and each mapping names one operation: a workflow transition, an issue creation or an
 * issue update. handleEventRequest either queues the operation as a task or runs it at once,
 * fetching the remote object over REST by its key; handleEventRequestWithData runs it on an object
 * the caller supplies. Each operation reads the object's detailattributevalues, gets mapping data
 * from the mapping service, acts on the issue and records the outcome in a MessageCollector and in
 * the transaction log. executeOperations later replays queued tasks oldest first, running each as
 * its account's user.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolOperationTask;
import de.galmelin.jira.plugins.sol.enums.SolObjectPattern;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import de.galmelin.jira.plugins.sol.rest.helper.MessageCollector;
import de.galmelin.jira.plugins.sol.services.api.SolRestCallService;
import de.galmelin.jira.plugins.sol.utils.SolRestDataUtil;
import de.galmelin.jira.plugins.sol.utils.WorkflowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only injected collaborators and no per-request state. Each public entry point builds its
 * own MessageCollector, so the results of separate calls never mix.
 */
@JiraComponent
public class SolOperationService {
	private static final Logger LOG = LoggerFactory.getLogger(SolOperationService.class);

	/**
	 * Used to look up the target issue by key, ignoring case, for transitions and updates.
	 */
	private final IssueManager issueManager;
	/**
	 * Supplies the DAOs for queued operation tasks and accounts, and for the transaction log that
	 * every outcome is written to.
	 */
	private final SolEntityService solEntityService;
	/**
	 * Posts to the remote system to fetch a remote object's attribute values by path.
	 */
	private final SolRestCallService restCallService;
	/**
	 * Resolves the mappings for an event and turns remote attribute values into mapping data and
	 * issue input parameters.
	 */
	private final SolMappingService mappingService;

	/**
	 * Imported from the host application through the Spring scanner rather than defined by this
	 * plugin.
	 */
	@ComponentImport
	private final IssueService issueService;
	
	/**
	 * Used only by executeOperations, which sets the logged-in user for each task and clears it
	 * afterwards.
	 */
	@ComponentImport
	private final JiraAuthenticationContext authenticationContext;
	
	/**
	 * All collaborators arrive by constructor injection and are held in final fields.
	 */
	@Autowired
	public SolOperationService(IssueManager issueManager, SolEntityService solEntityService, SolRestCallService restCallService, SolMappingService mappingService, IssueService issueService, JiraAuthenticationContext authenticationContext) {
		this.issueManager = issueManager;
		this.solEntityService = solEntityService;
		this.restCallService = restCallService;
		this.mappingService = mappingService;
		this.issueService = issueService;
		this.authenticationContext = authenticationContext;
	}
	
	/**
	 * Entry point for an incoming event whose JSON carries a form. It returns the collector of
	 * per-mapping results, which the caller reads instead of catching an exception. Three cases
	 * produce a single error: no mappings for the event, no form key, or a form without
	 * attributevalues. Otherwise each mapping of the event is handled in list order and is either
	 * queued or run at once, depending on MODE.
	 */
	public MessageCollector handleEventRequest(String accountId, ApplicationUser currentUser, String eventname, String objectKey, JSONObject json) {
		
		MessageCollector messages = new MessageCollector();
		
		// The lookup takes both the account id and the event name. An empty list selects the
		// no-mappings error branch below.
		List<SolEventMapping> eventMappings = mappingService.getEventMappingsForEvent(accountId, eventname);
		LOG.debug("[TWXC][handleEventRequest] eventMappings: " + eventMappings);
		LOG.debug("[TWXC][handleEventRequest] json: " + json.toString(4));
		
		// The empty mapping list is reported first, whatever the JSON holds. When mappings exist
		// but the form key is absent, the final else reports the missing form.
		if(eventMappings.isEmpty() == false && json.has("form")) {	
			JSONObject form = json.optJSONObject("form");
			if(form.has("attributevalues")) {
				// optJSONObject hands back the nested object itself, so these puts change the
				// caller's json. The payloads later logged with json.toString(4) therefore include
				// the stamped event name and mapping id.
				form.put("eventname", eventname);
				for(SolEventMapping eventMapping : eventMappings) {
					// This value is overwritten on each pass, so the attribute map and any task
					// queued below carry only the current mapping's id. For two mappings with ids
					// 3 and 7, the first queued task stores 3 and the second stores 7.
					form.put("solMappingId", eventMapping.getSolMapping().getID());
					// The map is rebuilt for each mapping because the form's solMappingId has just
					// changed. Its keys are attribute names, which lets the MODE and OBJECTKEY
					// entries of the form be looked up directly.
					Map<String, RemoteAttribute> attributes = getAttributeMapFromJson(form);
					
					LOG.debug("[TWXC][handleEventRequest] attributes: " + attributes);
					
					// Only a MODE of "async" (in any case) queues the operation for the scheduler.
					// Any other MODE value, or a form without MODE, runs it at once.
					if(attributes.containsKey("MODE") && StringUtils.equalsIgnoreCase("async", attributes.get("MODE").getValue())){
						// The whole form is stored as text. executeOperations later parses it and
						// rebuilds the attribute map from it, so everything the operation needs
						// must already be in the form.
						SolOperationTask task = solEntityService.getOperationTaskDao().createOperationTask(accountId, eventMapping.getOperationPattern(), form.toString());
						// A null task means the DAO did not store it. The failure is reported for
						// this mapping alone, and the remaining mappings are still handled.
						if(task != null) {
							String message = "[TWXC][handleEventRequest] added operation task to scheduler";
							LOG.debug(message);
							messages.addTaskOnEventSuccess(eventname, eventMapping.getOperationPattern());
							// The full request json, not just the form, is logged as the payload.
							solEntityService.getTransactionLogDao().create(accountId, eventname, null, objectKey, currentUser.getName(), "SUCCESS", message, json.toString(4), null);
						}else {
							String message = "[TWXC][handleEventRequest] failed to add " + eventMapping.getOperationPattern() +" task to scheduler for event: " + eventname;
							LOG.error(message);
							messages.addTaskOnEventError(eventname, eventMapping.getOperationPattern());
							solEntityService.getTransactionLogDao().create(accountId, eventname, null, objectKey, currentUser.getName(), "ERROR", message, json.toString(4), null);
						}
					}else {
						// On this immediate path the operation methods add their own success or
						// error entries to messages.
						SolOperationPattern operationPattern = eventMapping.getOperationPattern();
						switch (operationPattern) {
						case TRANSITION:
							doTransitionOperation(accountId, currentUser, messages, attributes);
							break;
						case CREATE_ISSUE:
							doCreateIssueOperation(accountId, currentUser, messages, attributes);
							break;
						case UPDATE_ISSUE:
							doUpdateIssueOperation(accountId, currentUser, messages, attributes);
							break;
						// An unknown pattern is only logged; nothing is added to messages, so the
						// caller sees no error for it.
						default:
							LOG.error("[TWXC][handleEventRequest] unknown operation: " + operationPattern.toString());
							break;
						}
					}
				}
			} else {
				// Reached when the form lacks attributevalues. No mapping runs then, not even one
				// that would have been queued.
				String message = "[TWXC][handleEventRequest] attributevalues are missing/incomplete in json";
				LOG.error(message);
				messages.addEventError(eventname, message);
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, objectKey, currentUser.getName(), "ERROR", message, json.toString(4), null);
			}
		}else if(eventMappings.isEmpty() == true){
			String message = "[TWXC][handleEventRequest] no eventMappings found for event: " + eventname;
			LOG.error(message);
			messages.addEventError(eventname, message);
			solEntityService.getTransactionLogDao().create(accountId, eventname, null, objectKey, currentUser.getName(), "ERROR", message, json.toString(4), null);
		}else {
			// Reached when mappings exist but the json has no form key.
			String message = "[TWXC][handleEventRequest] form is missing in json";
			LOG.error(message);
			messages.addEventError(eventname, message);
			solEntityService.getTransactionLogDao().create(accountId, eventname, null, objectKey, currentUser.getName(), "ERROR", message, json.toString(4), null);
		}
		return messages;
	}
	
	/**
	 * Variant for callers that already hold the remote object as raw JSON text. There is no MODE
	 * check, no queueing and no REST fetch: each mapping runs at once on the same object and takes
	 * its mapping id straight from the mapping. An empty mapping list returns an empty collector
	 * without any log entry.
	 */
	public MessageCollector handleEventRequestWithData(String accountId, ApplicationUser currentUser, String eventname, String rawRemoteObject) {
		MessageCollector messages = new MessageCollector();
		
		List<SolEventMapping> eventMappings = mappingService.getEventMappingsForEvent(accountId, eventname);
		LOG.debug("[TWXC][handleEventRequestWithData] eventMappings: " + eventMappings);
		
		for(SolEventMapping eventMapping : eventMappings) {
			SolOperationPattern operationPattern = eventMapping.getOperationPattern();
			switch (operationPattern) {
			case TRANSITION:
				doTransitionOperationWithData(accountId, currentUser, eventname, rawRemoteObject, eventMapping, messages);
				break;
			case CREATE_ISSUE:
				doCreateIssueOperationWithData(accountId, currentUser, eventname, rawRemoteObject, eventMapping, messages);
				break;
			case UPDATE_ISSUE:
				doUpdateIssueOperationWithData(accountId, currentUser, eventname, rawRemoteObject, eventMapping, messages);
				break;
			default:
				// As in handleEventRequest, an unknown pattern is only logged and adds nothing to
				// messages.
				LOG.error("[TWXC][handleEventRequestWithData] unknown operation: " + operationPattern.toString());
				break;
			}
		}
		
		return messages;
	}
	
	/**
	 * Builds the same form without a preset object key, so createAttribute leaves OBJECTKEY
	 * without a value entry.
	 */
	public Map<String, Object> getEventFormMap(String eventname){
		return getEventFormMap(eventname, null);
	}
	
	/**
	 * Describes the form a remote system fills in to send this event, wrapped under the key form.
	 * For event name closed, the key is a slash, the lower-cased EVENT pattern text, another slash
	 * and closed. The attributes listed are the two that handleEventRequest reads back.
	 */
	public Map<String, Object>getEventFormMap(String eventname, String objectKey){
		Map<String, Object> outerMap = new HashMap<>();
		String key = "/" + StringUtils.lowerCase(SolObjectPattern.EVENT.toString()) + "/" + eventname;
		
		Map<String, Object> map = new HashMap<>();
		
		String title = SolObjectPattern.EVENT.capitalize() + " " + "form";
		map.put("key", key);
		map.put("type", "EXTERNAL_" + SolObjectPattern.EVENT.toString());
		map.put("identity", SolObjectPattern.EVENT.toString());
		map.put("title", title);
		
		// Passes objectKey through as the OBJECTKEY value; when it is null, that attribute carries
		// no value.
		map.put("attributevalues", getEventAttributeValues(objectKey));
		
		outerMap.put("form", map);
		
		return outerMap;
	}
	
	/**
	 * MODE is preset to async, so a form sent back unchanged makes handleEventRequest queue the
	 * operation instead of running it. OBJECTKEY names the remote object that the immediate
	 * operations fetch. Both attributes are marked required.
	 */
	private List<Map<String, Object>> getEventAttributeValues(String objectKey){
		List<Map<String, Object>> attributeValues = new ArrayList<>();
		
		//mode
		attributeValues.add(createAttribute("MODE", "0001", "Mode", "string", true, "async", null));

		//object key
		attributeValues.add(createAttribute("OBJECTKEY", "0002", "Remote Object Key", "String", true, objectKey, null));
		
		return attributeValues;
	}
	
	/**
	 * Builds one attribute description. The control, value and valuelist keys are added only when
	 * set, so a null value leaves its key out entirely rather than mapping it to null.
	 */
	private Map<String, Object> createAttribute(String attribute, String position, String title, String type, boolean isRequired, Object value, List<Map<String, String>> valueList){
		Map<String, Object> map = new HashMap<>();
		map.put("attribute", attribute);
		map.put("type", type);
		map.put("position", position);
		map.put("title", title);
		if(isRequired) {
			map.put("control", "required");
		}
		
		if(value != null) {
			map.put("value", value);
		}
		
		if(valueList != null) {
			map.put("valuelist", valueList);
		}
		
		return map;
	}
	
	/**
	 * Runs a transition for params built from a form. It fetches the remote object named by
	 * OBJECTKEY, maps that object's attribute values to an issue key and a transition, then
	 * performs the transition as user. Each failure branch adds an error to messages and writes
	 * one transaction log entry. A blank mapped transition or issue key, or a numeric transition
	 * too large for an int, ends without either.
	 */
	private void doTransitionOperation(String accountId, ApplicationUser user, MessageCollector messages, Map<String, RemoteAttribute> params) {
		String eventname = null;
		// Every map from getAttributeMapFromJson holds this key; a form without an eventname
		// yields an empty string here.
		if(params.containsKey("eventname")) {
			eventname = params.get("eventname").getValue();
		}
		
		if(params.containsKey("OBJECTKEY")) {
			
			String remoteObjectKey = params.get("OBJECTKEY").getValue();
			// Drops one leading slash before joining the fixed prefix. OBJECTKEY /obj/42 gives
			// aob/object/detail/attributevalues/obj/42, while //obj/42 keeps one slash and leaves
			// a double slash after attributevalues.
			String path = "aob/object/detail/attributevalues/" + StringUtils.removeStart(remoteObjectKey, "/");
			LOG.debug("[TWXC][doTransitionOperation] path = " + path);
			
			// Null means the POST itself threw; see getRemoteObject.
			String rawRemoteObject = getRemoteObject(user, accountId, path);
			
			if(rawRemoteObject != null) {
				// This second SUCCESS entry adds the event name and object key to the one
				// getRemoteObject already wrote. Only the transition path writes it.
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "SUCCESS", "[doTransitionOperation] Successfully received remote object", new JSONObject(rawRemoteObject).toString(4), null);
				JSONObject remoteObjectJson = new JSONObject(rawRemoteObject);

				// An object without detailattributevalues goes to the outer else. One whose
				// detailattributevalues is not an object, or has no attributevalues, goes to the
				// inner else.
				if(remoteObjectJson != null && remoteObjectJson.has("detailattributevalues")) {
					
					JSONObject detailAttributeValues = remoteObjectJson.optJSONObject("detailattributevalues");
					if(detailAttributeValues != null && detailAttributeValues.has("attributevalues")) {
						Map<String, RemoteAttribute> attributes = getAttributeMapFromJson(detailAttributeValues);

						// Null when solMappingId is absent or not a whole number, for instance the
						// empty string from a form without one. The null is passed on to
						// getMappingData as it is.
						Integer solMappingId = getMappingIdFromParams(params);
						
						SolMappingService.MappingData mappingData = mappingService.getMappingData(user, accountId, solMappingId, attributes);
						
						// Both values must be non-blank. Otherwise the method returns without
						// adding a message or writing a log entry.
						if(StringUtils.isNotBlank(mappingData.getTransition()) && StringUtils.isNotBlank(mappingData.getIssueKey())) {
							MutableIssue issue = issueManager.getIssueByKeyIgnoreCase(mappingData.getIssueKey());
							if(issue == null) {
								String message = "[TWXC][doTransitionOperation] could not find matching issue: " + mappingData.getIssueKey();
								LOG.error(message);
								messages.addIssueTransitionError(mappingData.getIssueKey());
								solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
							}else if(StringUtils.isNumeric(mappingData.getTransition())) {
								
								Integer actionId = parseInteger(mappingData.getTransition());
								if(actionId != null) {
									WorkflowUtils.WorkflowResult workflowResult = WorkflowUtils.performTransition(issue, actionId.intValue(), user);
									if(workflowResult.isValid()) {			
										messages.addIssueTransitionSuccess(issue.getKey());
										String message = "[TWXC][doTransitionOperation] successfully executed workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
										LOG.debug(message);
										solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), remoteObjectKey, user.getName(), "SUCCESS", message, remoteObjectJson.toString(4), null);
									}else {
										messages.addIssueTransitionError(issue.getKey());
										String message = "[TWXC][doTransitionOperation] could not execute workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
										LOG.error(message);
										// On failure the workflow errors, not the remote object,
										// are logged as the payload.
										solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), remoteObjectKey, user.getName(), "ERROR", message, workflowResult.getErrorsAsString(), null);
									}
								}
								
							}else {
								
								WorkflowUtils.WorkflowResult workflowResult = WorkflowUtils.performTransition(issue, mappingData.getTransition(), user);
								if(workflowResult.isValid()) {			
									messages.addIssueTransitionSuccess(issue.getKey());
									String message = "[TWXC][doTransitionOperation] successfully executed workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
									LOG.debug(message);
									solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), remoteObjectKey, user.getName(), "SUCCESS", message, remoteObjectJson.toString(4), null);
								}else {
									messages.addIssueTransitionError(issue.getKey());
									String message = "[TWXC][doTransitionOperation] could not execute workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
									LOG.error(message);
									solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), remoteObjectKey, user.getName(), "ERROR", message, workflowResult.getErrorsAsString(), null);
								}
							}
						}
					}else {
						String message = "[TWXC][doTransitionOperation] detailattributevalues are missing";
						LOG.error(message);
						messages.addOperationError(SolOperationPattern.TRANSITION, message);
						solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
					}
				} else {
					String message = "[TWXC][doTransitionOperation] detailattributevalues are incomplete";
					LOG.error(message);
					messages.addOperationError(SolOperationPattern.TRANSITION, message);
					solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
				}
			}else {
				String message = "[TWXC][doTransitionOperation] Could not get remote object";
				LOG.error(message);
				messages.addOperationError(SolOperationPattern.TRANSITION, message);
				// The path is logged as the payload because no remote object was received.
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, path, null);
			}
		}else {
			String message = "[TWXC][doTransitionOperation] The parameter OBJECTKEY is mandatory";
			LOG.error(message);
			messages.addOperationError(SolOperationPattern.TRANSITION, message);
			// new JSONObject(params) serializes the attribute map, so the log shows what the form
			// did carry.
			solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, new JSONObject(params).toString(4), null);
		}
	}
	
	/**
	 * Same flow as doTransitionOperation, but on an object the caller supplies. There is no fetch,
	 * the mapping id comes from eventMapping, and every log entry has a null object key. A
	 * malformed rawRemoteObject makes the JSONObject constructor throw to the caller, and an
	 * object without detailattributevalues returns with nothing recorded.
	 */
	private void doTransitionOperationWithData(String accountId, ApplicationUser user, String eventname, String rawRemoteObject, SolEventMapping eventMapping, MessageCollector messages) {
		JSONObject remoteObjectJson = new JSONObject(rawRemoteObject);

		if(remoteObjectJson != null && remoteObjectJson.has("detailattributevalues")) {
			
			JSONObject detailAttributeValues = remoteObjectJson.optJSONObject("detailattributevalues");
			if(detailAttributeValues != null && detailAttributeValues.has("attributevalues")) {
				Map<String, RemoteAttribute> attributes = getAttributeMapFromJson(detailAttributeValues);

				SolMappingService.MappingData mappingData = mappingService.getMappingData(user, accountId, eventMapping.getSolMapping().getID(), attributes);
				if(StringUtils.isNotBlank(mappingData.getTransition()) && StringUtils.isNotBlank(mappingData.getIssueKey())) {
					MutableIssue issue = issueManager.getIssueByKeyIgnoreCase(mappingData.getIssueKey());
					if(issue == null) {
						String message = "[TWXC][doTransitionOperation] could not find matching issue: " + mappingData.getIssueKey();
						LOG.error(message);
						messages.addIssueTransitionError(mappingData.getIssueKey());
						solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
					}else if(StringUtils.isNumeric(mappingData.getTransition())) {
						
						Integer actionId = parseInteger(mappingData.getTransition());
						if(actionId != null) {
							WorkflowUtils.WorkflowResult workflowResult = WorkflowUtils.performTransition(issue, actionId.intValue(), user);
							if(workflowResult.isValid()) {			
								messages.addIssueTransitionSuccess(issue.getKey());
								String message = "[TWXC][doTransitionOperation] successfully executed workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
								LOG.debug(message);
								solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), null, user.getName(), "SUCCESS", message, remoteObjectJson.toString(4), null);
							}else {
								messages.addIssueTransitionError(issue.getKey());
								String message = "[TWXC][doTransitionOperation] could not execute workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
								LOG.error(message);
								solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), null, user.getName(), "ERROR", message, workflowResult.getErrorsAsString(), null);
							}
						}
					}else {
						WorkflowUtils.WorkflowResult workflowResult = WorkflowUtils.performTransition(issue, mappingData.getTransition(), user);
						if(workflowResult.isValid()) {			
							messages.addIssueTransitionSuccess(issue.getKey());
							String message = "[TWXC][doTransitionOperation] successfully executed workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
							LOG.debug(message);
							solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), null, user.getName(), "SUCCESS", message, remoteObjectJson.toString(4), null);
						}else {
							messages.addIssueTransitionError(issue.getKey());
							String message = "[TWXC][doTransitionOperation] could not execute workflow transition '" + mappingData.getTransition() + "' for issue: " + issue.getKey();
							LOG.error(message);
							solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), null, user.getName(), "ERROR", message, workflowResult.getErrorsAsString(), null);
						}
					}
				}
			}else {
				String message = "[TWXC][doTransitionOperation] detailattributevalues are missing";
				LOG.error(message);
				messages.addOperationError(SolOperationPattern.TRANSITION, message);
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
			}
		}
	}
	
	/**
	 * Creates an issue from the remote object named by OBJECTKEY, or a sub-task when the mapping
	 * data says so. The project key and issue type id from the mapping must both be non-blank
	 * before the input parameters are built. Any errors that SolRestDataUtil reports during
	 * creation are logged as the payload.
	 */
	private void doCreateIssueOperation(String accountId, ApplicationUser user, MessageCollector messages, Map<String, RemoteAttribute> params) {
		
		String eventname = null;
		if(params.containsKey("eventname")) {
			eventname = params.get("eventname").getValue();
		}
		
		if(params.containsKey("OBJECTKEY")) {
			
			String remoteObjectKey = params.get("OBJECTKEY").getValue();
			String path = "aob/object/detail/attributevalues/" + StringUtils.removeStart(remoteObjectKey, "/");
			LOG.debug("[TWXC][doCreateIssueOperation] path = " + path);
			
			String rawRemoteObject = getRemoteObject(user, accountId, path);
			
			if(rawRemoteObject != null) {
				JSONObject remoteObjectJson = new JSONObject(rawRemoteObject);

				if(remoteObjectJson != null && remoteObjectJson.has("detailattributevalues")) {
					
					JSONObject detailAttributeValues = remoteObjectJson.optJSONObject("detailattributevalues");
					if(detailAttributeValues != null && detailAttributeValues.has("attributevalues")) {
						Map<String, RemoteAttribute> attributeValues = getAttributeMapFromJson(detailAttributeValues);
					
						IssueInputParameters issueInputParameters = null;
						Integer solMappingId = getMappingIdFromParams(params);
						
						SolMappingService.MappingData mappingData = mappingService.getMappingData(user, accountId, solMappingId, attributeValues);
						// isNoneBlank requires both values to be non-null, non-empty and not made
						// of whitespace only.
						if(StringUtils.isNoneBlank(mappingData.getProjectKey(), mappingData.getIssueTypeId()) ) {
							try {
								// Passed null for the issue here, where the update paths pass the
								// issue being edited.
								issueInputParameters = mappingService.getIssueInputParametersForAttributeValues(user, accountId, mappingData, null);
							} catch (Exception e) {
								String message = "[TWXC][doCreateIssueOperation] Could not get generate issueInputParameters from attributevaules";
								LOG.error(message, e);
								messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
								solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
							}
							if(issueInputParameters != null) {
								// When the mapping data sets no reporter, the acting user's name
								// is used as the reporter.
								if(StringUtils.isBlank(issueInputParameters.getReporterId())) {
									issueInputParameters.setReporterId(user.getName());
								}

								Map<String, Object> errors = new HashMap<>();
								Issue createdIssue = null;
								// A sub-task needs the parent issue id from the mapping data. The
								// errors map collects whatever the utility reports on failure.
								if(mappingData.isSubTask()) {
									createdIssue = SolRestDataUtil.createSubTicket(user, mappingData.getParentIssueId(), issueInputParameters, errors);
								}else {
									createdIssue = SolRestDataUtil.createTicket(user, issueInputParameters, errors);
								}

								if(createdIssue != null) {
									String message = "[TWXC]successfully created issue: " + createdIssue.getKey();
									messages.addIssueCreationSuccess(createdIssue.getKey());
									solEntityService.getTransactionLogDao().create(accountId, eventname, createdIssue.getKey(), remoteObjectKey, user.getName(), "SUCCESS", message, remoteObjectJson.toString(4), null);
									LOG.debug(message);
								}else {
									String message = "[TWXC][doCreateIssueOperation] create issue failed";
									messages.addIssueCreationError();
									LOG.error(message);
									solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, new JSONObject(errors).toString(4), null);
								}		
							}
						}else {
							// A reason is appended only for a null project key or issue type id. A
							// value that is empty or only whitespace also fails isNoneBlank but
							// leaves just the prefix; for example, project key "" logs
							// "[TWXC][doCreateIssueOperation] ".
							String message = "[TWXC][doCreateIssueOperation] ";
							if(mappingData.getProjectKey() == null) {
								message += "Could not determine project";
							}else if(mappingData.getIssueTypeId() == null) {
								message += "Could not determine issuetype";
							}
							LOG.error(message);
							messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
							solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
						}
					}else {
						String message = "[TWXC][doCreateIssueOperation] detailattributevalues are missing";
						LOG.error(message);
						messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
						solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
					}
				} else {
					String message = "[TWXC][doCreateIssueOperation] detailattributevalues are incomplete";
					LOG.error(message);
					messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
					solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
				}
			}else {
				String message = "[TWXC][doCreateIssueOperation] Could not get remote object";
				LOG.error(message);
				messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, path, null);
			}
		}else {
			String message = "[TWXC][doCreateIssueOperation] The parameter OBJECTKEY is mandatory";
			LOG.error(message);
			messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
			solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, new JSONObject(params).toString(4), null);
		}
	}
	
	/**
	 * Creation on a caller-supplied object. The object key comes from detailattributevalues.key
	 * and stays null when getString throws. Among the log entries, only the one for an
	 * undetermined project or issue type carries it.
	 */
	private void doCreateIssueOperationWithData(String accountId, ApplicationUser user, String eventname, String rawRemoteObject, SolEventMapping eventMapping, MessageCollector messages) {
		
		JSONObject remoteObjectJson = new JSONObject(rawRemoteObject);

		// Without detailattributevalues, the method returns with nothing recorded.
		if(remoteObjectJson != null && remoteObjectJson.has("detailattributevalues")) {

			JSONObject detailAttributeValues = remoteObjectJson.optJSONObject("detailattributevalues");
			String remoteObjectKey = null;
			try {
				remoteObjectKey = detailAttributeValues.getString("key");
			} catch (JSONException e) {
			}
			if(detailAttributeValues != null && detailAttributeValues.has("attributevalues")) {
				Map<String, RemoteAttribute> attributeValues = getAttributeMapFromJson(detailAttributeValues);

				IssueInputParameters issueInputParameters = null;
				
				// The mapping id comes from the event mapping itself rather than from form params.
				SolMappingService.MappingData mappingData = mappingService.getMappingData(user, accountId, eventMapping.getSolMapping().getID(), attributeValues);
				if(StringUtils.isNoneBlank(mappingData.getProjectKey(), mappingData.getIssueTypeId()) ) {
					try {
						issueInputParameters = mappingService.getIssueInputParametersForAttributeValues(user, accountId, mappingData, null);
					} catch (Exception e) {
						String message = "[TWXC][doCreateOperationWithData] Could not get generate issueInputParameters from attributevaules";
						LOG.error(message, e);
						messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
						solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
					}
					
					if(issueInputParameters != null) {
						if(StringUtils.isBlank(issueInputParameters.getReporterId())) {
							issueInputParameters.setReporterId(user.getName());
						}

						Map<String, Object> errors = new HashMap<>();
						Issue createdIssue = null;
						if(mappingData.isSubTask()) {
							createdIssue = SolRestDataUtil.createSubTicket(user, mappingData.getParentIssueId(), issueInputParameters, errors);
						}else {
							createdIssue = SolRestDataUtil.createTicket(user, issueInputParameters, errors);
						}

						if(createdIssue != null) {
							String message = "[TWXC][doCreateOperationWithData] successfully created issue: " + createdIssue.getKey();
							messages.addIssueCreationSuccess(createdIssue.getKey());
							solEntityService.getTransactionLogDao().create(accountId, eventname, createdIssue.getKey(), null, user.getName(), "SUCCESS", message, remoteObjectJson.toString(4), null);
							LOG.debug(message);
						}else {
							String message = "[TWXC][doCreateOperationWithData] create issue failed";
							messages.addIssueCreationError();
							LOG.error(message);
							solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, new JSONObject(errors).toString(4), null);
						}		
					}
				}else {
					String message = "[TWXC][doCreateOperationWithData] ";
					if(mappingData.getProjectKey() == null) {
						message += "Could not determine project";
					}else if(mappingData.getIssueTypeId() == null) {
						message += "Could not determine issuetype";
					}
					LOG.error(message);
					messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
					solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
				}
			}else {
				String message = "[TWXC][doCreateOperationWithData] detailattributevalues are missing";
				LOG.error(message);
				messages.addOperationError(SolOperationPattern.CREATE_ISSUE, message);
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
			}
		}
	}
	
	/**
	 * Updates the issue named by the mapped issue key, using parameters built from the remote
	 * object fetched by OBJECTKEY. Unlike creation, no reporter default is set, and the existing
	 * issue is handed to the parameter builder.
	 */
	private void doUpdateIssueOperation(String accountId, ApplicationUser user, MessageCollector messages, Map<String, RemoteAttribute> params) {
		String eventname = null;
		if(params.containsKey("eventname")) {
			eventname = params.get("eventname").getValue();
		}
		
		if(params.containsKey("OBJECTKEY")) {
			
			String remoteObjectKey = params.get("OBJECTKEY").getValue();
			String path = "aob/object/detail/attributevalues/" + StringUtils.removeStart(remoteObjectKey, "/");
			LOG.debug("[TWXC][doUpdateIssueOperation] path = " + path);
			
			String rawRemoteObject = getRemoteObject(user, accountId, path);
			
			if(rawRemoteObject != null) {
				JSONObject remoteObjectJson = new JSONObject(rawRemoteObject);

				if(remoteObjectJson != null && remoteObjectJson.has("detailattributevalues")) {
					
					JSONObject detailAttributeValues = remoteObjectJson.optJSONObject("detailattributevalues");
					if(detailAttributeValues != null && detailAttributeValues.has("attributevalues")) {
						Map<String, RemoteAttribute> attributes = getAttributeMapFromJson(detailAttributeValues);

						IssueInputParameters issueInputParameters = null;
						Integer solMappingId = getMappingIdFromParams(params);
						
						SolMappingService.MappingData mappingData = mappingService.getMappingData(user, accountId, solMappingId, attributes);
						
						// A blank mapped issue key, or one that matches no issue, is reported as
						// "could not find matching issue". No lookup is attempted for a blank key.
						MutableIssue issue = StringUtils.isNotBlank(mappingData.getIssueKey()) ? issueManager.getIssueByKeyIgnoreCase(mappingData.getIssueKey()) : null;
						if(issue != null) {
				
							try {
								issueInputParameters = mappingService.getIssueInputParametersForAttributeValues(user, accountId, mappingData, issue);
							} catch (Exception e) {
								String message = "[TWXC][doUpdateIssueOperation] Could not get generate issueInputParameters from attributevaules";
								LOG.error(message, e);
								messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
								solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
							}

							if(issueInputParameters != null) {

								Map<String, Object> errors = new HashMap<>();

								// Edits the issue by its id. A null result means failure, and the
								// errors map filled in by the utility becomes the log payload.
								Issue updatedIssue = SolRestDataUtil.editTicket(user, issue.getId(), issueInputParameters, errors);

								if(updatedIssue != null) {
									messages.addIssueUpdateSuccess(updatedIssue.getKey());
									String message = "[TWXC][doUpdateIssueOperation] successfully updated issue: " + updatedIssue.getKey();
									solEntityService.getTransactionLogDao().create(accountId, eventname, updatedIssue.getKey(), remoteObjectKey, user.getName(), "SUCCESS",  message, remoteObjectJson.toString(4), null);
									LOG.debug(message);
								}else {
									String message = "[TWXC][doUpdateIssueOperation] failed to  update issue: " + issue.getKey();
									messages.addIssueUpdateError(issue.getKey());
									LOG.error(message);
									solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), remoteObjectKey, user.getName(), "ERROR", message, new JSONObject(errors).toString(4), null);
								}		
							}
						}else {
							String message = "[TWXC][doUpdateIssueOperation] could not find matching issue";
							LOG.error(message);
							messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
							solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
						}
					}else {
						String message = "[TWXC][doUpdateIssueOperation] detailattributevalues are missing";
						LOG.error(message);
						messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
						solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
					}
				} else {
					String message = "[TWXC][doUpdateIssueOperation] detailattributevalues are incomplete";
					LOG.error(message);
					messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
					solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
				}
			}else {
				String message = "[TWXC][doUpdateIssueOperation] Could not get remote object";
				LOG.error(message);
				messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, path, null);
			}
		}else {
			String message = "[TWXC][doUpdateIssueOperation] The parameter OBJECTKEY is mandatory";
			LOG.error(message);
			messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
			solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, new JSONObject(params).toString(4), null);
		}
	}
	
	/**
	 * Update on a caller-supplied object. Of the three WithData variants, only this one logs an
	 * error when detailattributevalues is absent. The object key read from
	 * detailattributevalues.key is used only in the not-found log entry.
	 */
	private void doUpdateIssueOperationWithData(String accountId, ApplicationUser user, String eventname, String rawRemoteObject, SolEventMapping eventMapping, MessageCollector messages) {
		JSONObject remoteObjectJson = new JSONObject(rawRemoteObject);

		if(remoteObjectJson != null && remoteObjectJson.has("detailattributevalues")) {

			JSONObject detailAttributeValues = remoteObjectJson.optJSONObject("detailattributevalues");
			String remoteObjectKey = null;
			try {
				remoteObjectKey = detailAttributeValues.getString("key");
			} catch (JSONException e) {
			}
			if(detailAttributeValues != null && detailAttributeValues.has("attributevalues")) {
				Map<String, RemoteAttribute> attributes = getAttributeMapFromJson(detailAttributeValues);

				IssueInputParameters issueInputParameters = null;
				
				SolMappingService.MappingData mappingData = mappingService.getMappingData(user, accountId, eventMapping.getSolMapping().getID(), attributes);
				MutableIssue issue = StringUtils.isNotBlank(mappingData.getIssueKey()) ? issueManager.getIssueByKeyIgnoreCase(mappingData.getIssueKey()) : null;
				if(issue != null) {
				
					try {
						// The found issue is passed so that the parameters are built for editing
						// it.
						issueInputParameters = mappingService.getIssueInputParametersForAttributeValues(user, accountId, mappingData, issue);
					} catch (Exception e) {
						String message = "[TWXC][doUpdateIssueOperationWithData] Could not get generate issueInputParameters from attributevaules";
						LOG.error(message, e);
						messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
						solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
					}

					if(issueInputParameters != null) {

						Map<String, Object> errors = new HashMap<>();

						Issue updatedIssue = SolRestDataUtil.editTicket(user, issue.getId(), issueInputParameters, errors);

						if(updatedIssue != null) {
							messages.addIssueUpdateSuccess(updatedIssue.getKey());
							String message = "[TWXC][doUpdateIssueOperationWithData] successfully updated issue: " + updatedIssue.getKey();
							solEntityService.getTransactionLogDao().create(accountId, eventname, updatedIssue.getKey(), null, user.getName(), "SUCCESS",  message, remoteObjectJson.toString(4), null);
							LOG.debug(message);
						}else {
							String message = "[TWXC][doUpdateIssueOperationWithData] failed to  update issue: " + issue.getKey();
							messages.addIssueUpdateError(issue.getKey());
							LOG.error(message);
							solEntityService.getTransactionLogDao().create(accountId, eventname, issue.getKey(), null, user.getName(), "ERROR", message, new JSONObject(errors).toString(4), null);
						}		
					}
				}else {
					String message = "[TWXC][doUpdateIssueOperationWithData] could not find matching issue";
					LOG.error(message);
					messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
					solEntityService.getTransactionLogDao().create(accountId, eventname, null, remoteObjectKey, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
				}
			}else {
				String message = "[TWXC][doUpdateIssueOperationWithData] detailattributevalues are missing";
				LOG.error(message);
				messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
				solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
			}
		} else {
			String message = "[TWXC][doUpdateIssueOperationWithData] detailattributevalues are incomplete";
			LOG.error(message);
			messages.addOperationError(SolOperationPattern.UPDATE_ISSUE, message);
			solEntityService.getTransactionLogDao().create(accountId, eventname, null, null, user.getName(), "ERROR", message, remoteObjectJson.toString(4), null);
		}
	}
	
	/**
	 * Flattens a form, or a detailattributevalues object, into attributes keyed by attribute name.
	 * eventname and solMappingId are read from the top level with optString, so absent ones become
	 * empty strings. The attributevalues entries are added after them, so an attribute named
	 * eventname or solMappingId replaces the stamped value, and among duplicates the last one
	 * wins. getJSONArray throws when attributevalues is missing, so callers here check for it
	 * first or pass a form stored after such a check.
	 */
	private Map<String, RemoteAttribute> getAttributeMapFromJson(JSONObject json){
		Map<String, RemoteAttribute> params = new HashMap<>();
		params.put("eventname", new RemoteAttribute("eventname", "Event Name", "String", json.optString("eventname"), json.optString("eventname"), "", ""));
		params.put("solMappingId", new RemoteAttribute("solMappingId", "Mapping Id", "String", json.optString("solMappingId"), json.optString("solMappingId"), "", ""));
		JSONArray attributevalues = json.getJSONArray("attributevalues");
		if(attributevalues != null) {
			for(int i = 0; i < attributevalues.length(); i++) {
				JSONObject attributeJson = attributevalues.optJSONObject(i);
				RemoteAttribute attribute = new RemoteAttribute(attributeJson);
				params.put(attribute.getAttribute(), attribute);
			}
		}
		return params;
	}
	
	/**
	 * Method to execute all queued operations for events
	 */
	public void executeOperations() {
		// Tasks come oldest first, so operations run in the order they were queued.
		SolOperationTask[] allOperationTasks = solEntityService.getOperationTaskDao().getAllOrderedByCreated();
		if(allOperationTasks != null && allOperationTasks.length > 0) {
			LOG.trace("[TWXC][executeOperations] found " + allOperationTasks.length + " operation tasks to run");
			try {
				for(SolOperationTask solOperationTask : allOperationTasks) {
				
					String accountId = solOperationTask.getAccountId();
					// A task whose account lookup returns null stays in place, neither run nor
					// counted.
					SolAccount account = solEntityService.getAccountDao().findByAccountId(accountId);
				
					if(account != null) {
						String userkey = account.getUserKey();
						// The account's user key is looked up as a key, then as a user name, as the
						// account check accepts either.
						ApplicationUser currentUser = ComponentAccessor.getUserManager().getUserByKey(userkey);
						if(currentUser == null) {
							currentUser = ComponentAccessor.getUserManager().getUserByName(userkey);
						}
					
						// Five runs at most. Each failed run raises trials by one, so a task
						// starting at 0 is tried with trials 0 through 4, then skipped from then
						// on without being deleted.
						if(solOperationTask.getTrials() < 5) {
							// Sets the acting user for the Jira calls made during the operation.
							// Each task overwrites it, and the finally block clears it.
							authenticationContext.setLoggedInUser(currentUser);
							// The stored form is the one handleEventRequest stamped with eventname
							// and solMappingId, so the rebuilt map carries both.
							JSONObject form = new JSONObject(solOperationTask.getData());
							SolOperationPattern operationPattern = solOperationTask.getOperationType();
						
							Map<String, RemoteAttribute> attributes = getAttributeMapFromJson(form);
							MessageCollector messages = new MessageCollector();
						
							switch (operationPattern) {
							case TRANSITION:
								doTransitionOperation(accountId, currentUser, messages, attributes);
								break;
							case CREATE_ISSUE:
								doCreateIssueOperation(accountId, currentUser, messages, attributes);
								break;
							case UPDATE_ISSUE:
								doUpdateIssueOperation(accountId, currentUser, messages, attributes);
								break;	
							default:
								// Unlike the request paths, an unknown pattern here adds an error,
								// which keeps the task for another trial.
								LOG.error("[TWXC][executeOperations] unknown operation: " + operationPattern.toString());
								messages.addOperationError(operationPattern, "[executeOperations] unknown operation: " + operationPattern.toString());
								break;
							}
						
							// A task counts as done when the collector holds no error. Paths that
							// return without adding an error, such as a blank transition or an
							// unparsable action id, therefore also delete the task.
							if(messages.getHasErrorMessage() == false) {
								LOG.trace("[TWXC][executeOperations] successfully executed operation with id " + solOperationTask.getID() + ", removing task");
								solEntityService.getOperationTaskDao().deleteById(solOperationTask.getID());
							}else {
								solOperationTask.setTrials(solOperationTask.getTrials()+1);
								// save() writes the raised counter back to the stored task, so the
								// limit check sees it on the next run.
								solOperationTask.save();
								LOG.error(messages.toString());
								LOG.trace("[TWXC][executeOperations] failed execution of operation with id " + solOperationTask.getID() + ", rescheduling task");
							}
						
						
						}else if(LOG.isDebugEnabled()) {
							// Because of the else-if, an exhausted task produces this log line and
							// a DEBUG transaction entry only while debug logging is on. Since such
							// tasks are kept, they do so again on every run.
							String message = "[TWXC][executeOperations] skipping operation with id: " + solOperationTask.getID() + " , because it reached the trials limit of 5";
							LOG.debug(message);
							solEntityService.getTransactionLogDao().create(accountId, null, null, null, currentUser.getName(), "DEBUG", message, new JSONObject(solOperationTask.getData()).toString(4), null);
						}
					}
				}
			} finally {
				// Reached only when at least one task exists, also when a task throws. With no
				// tasks, no user was set.
				authenticationContext.clearLoggedInUser();
			}
		}
	}
	
	/**
	 * Shared by all three form-based operations. It returns null when solMappingId is absent or
	 * cannot be parsed as an int.
	 */
	private Integer getMappingIdFromParams(Map<String, RemoteAttribute> params){
		Integer solMappingId = null;
		if(params.containsKey("solMappingId")) {
			RemoteAttribute solMappingIdAttribute = params.get("solMappingId");
			try {
				solMappingId = Integer.parseInt(solMappingIdAttribute.getValue());
			}catch(NumberFormatException e){
				LOG.error("[TWXC][doTransitionOperation] could not parse Integer from  solMappingId: " + params.get("solMappingId"));
			}
		}
		return solMappingId;
	}
	
	/**
	 * POSTs to the path with a null body and returns the raw response, or null if the post throws.
	 * The response is assigned before the success entry is written, so an exception during logging
	 * is also swallowed but the received text is still returned.
	 */
	private String getRemoteObject(ApplicationUser user, String accountId, String path) {
		String rawRemoteObject = null;
		try {
			rawRemoteObject = restCallService.post(accountId, path, null);

			String message = "[TWXC][getRemoteObject] Successfully received remote object";
			LOG.debug(message);
			solEntityService.getTransactionLogDao().create(accountId, null, null, null, user.getName(), "SUCCESS", message, new JSONObject(rawRemoteObject).toString(4), null);
		} catch (Exception e) {
			LOG.error("[TWXC][getRemoteObject] Could not get remote object from REST call");
		}
		return rawRemoteObject;
	}
	
	/**
	 * Returns null instead of throwing for text that is not an int, such as a digit string beyond
	 * the int range.
	 */
	private Integer parseInteger(String integerString) {
		Integer result = null;
		try {
			result = Integer.parseInt(integerString);
		}catch(NumberFormatException e){
			LOG.error("[TWXC][parseInteger] could not parse Integer from string: " + integerString);
		}
		return result;
	}
}
