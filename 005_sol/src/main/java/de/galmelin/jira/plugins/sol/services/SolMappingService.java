/*
 * Turns the attribute values sent by a remote system into Jira issue data, driven by stored
 * mappings whose entries link a remote interface id to a local field id. getMappingData runs
 * first: for a create mapping it resolves project, issue type and, for sub-tasks, the parent from
 * entries indexed by local id; for update or transition mappings it finds the existing issue; for
 * transition mappings it also resolves the transition. getIssueInputParametersForAttributeValues
 * then takes the resulting MappingData and writes each mapped value into IssueInputParameters,
 * indexing entries by interface id. Both paths use findValue or evalVelocity, where a converter
 * template either supplies a value or acts as a condition.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.views.util.csv.CsvDateFormatter;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.rest.Dates;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.enums.SolApplicationType;
import de.galmelin.jira.plugins.sol.enums.SolMappingType;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import de.galmelin.jira.plugins.sol.servlets.SolVelocityHelper;
import de.galmelin.jira.plugins.sol.utils.FieldOptionUtils;
import de.galmelin.jira.plugins.sol.utils.LinkingUtils;
import de.galmelin.jira.plugins.sol.utils.SolIssueSearch;
import de.galmelin.jira.plugins.sol.utils.SolRestDataUtil;
import de.galmelin.jira.plugins.sol.utils.SprintHelper;
import de.galmelin.jira.plugins.sol.utils.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent 

public class SolMappingService {

	
	private final static Logger LOG = LoggerFactory.getLogger(SolMappingService.class);
	
	@ComponentImport
	private final IssueService issueService; 
	@ComponentImport
	private final ProjectManager projectManager;
	@ComponentImport
	private final FieldManager fieldManager;
	@ComponentImport
	private final ConstantsManager constantsManager;
	@ComponentImport
	private final TemplateRenderer templateRenderer;
	@ComponentImport
    private final CsvDateFormatter csvDateFormatter;
	
	/**
	 * Supplies the mapping DAO that loads mappings and entries, and the transaction log DAO that
	 * evalVelocity writes errors and debug output to.
	 */
	private final SolEntityService solEntityService;
	
	private final LinkingUtils linkingUtils;
	/**
	 * Receives sprint custom field values, which are handed over as a whole instead of being
	 * written as plain strings.
	 */
	private final SprintHelper sprintHelper;

	
	@Autowired
	public SolMappingService(IssueService issueService,
			ProjectManager projectManager, FieldManager fieldManager,
			ConstantsManager constantsManager, TemplateRenderer templateRenderer, CsvDateFormatter csvDateFormatter,
			SolEntityService solEntityService, LinkingUtils linkingUtils,
			SprintHelper sprintHelper) {
		super();
		this.issueService = issueService;
		this.projectManager = projectManager;
		this.fieldManager = fieldManager;
		this.constantsManager = constantsManager;
		this.templateRenderer = templateRenderer;
		this.csvDateFormatter = csvDateFormatter;
		this.solEntityService = solEntityService;
		this.linkingUtils = linkingUtils;
		this.sprintHelper = sprintHelper;
	}
	
	private Map<String, List<SolMappingEntry>> getMappingEntriesForIncomingData(SolMapping solMapping) {
		return getMappingEntriesLookUpMap(solMapping, true);
	}
	
	private Map<String, List<SolMappingEntry>> getMappingEntriesForOutgoingData(SolMapping solMapping) {
		return getMappingEntriesLookUpMap(solMapping, false);
	}

	/**
	 * Groups a mapping's entries by interface id for incoming data or by local id for outgoing
	 * data, keeping array order inside each group. Example: entry A (interface "prio", local
	 * "priority") and entry B (interface "prio", local "customfield_1") give {"prio": [A, B]} when
	 * incoming, but {"priority": [A], "customfield_1": [B]} when outgoing. A null or empty entry
	 * array yields an empty map.
	 */
	private Map<String, List<SolMappingEntry>> getMappingEntriesLookUpMap(SolMapping solMapping, boolean forIncomingData) {

		LOG.debug("[TWXC][getMappingEntriesLookUpMap] solMapping: " + solMapping);

		Map<String, List<SolMappingEntry>>  mappingEntriesMap = new HashMap<String, List<SolMappingEntry>>();

		SolMappingEntry[] solMappingEntries = solMapping.getMappingEntry();

		if(solMappingEntries != null && solMappingEntries.length > 0 ) {

			for(SolMappingEntry solMappingEntry:solMappingEntries) {

				if(forIncomingData) {

					if(mappingEntriesMap.containsKey(solMappingEntry.getInterfaceId())) {
						mappingEntriesMap.get(solMappingEntry.getInterfaceId()).add(solMappingEntry);
					} else {

						List<SolMappingEntry> entryList = new ArrayList<SolMappingEntry>();
						entryList.add(solMappingEntry);

						mappingEntriesMap.put(solMappingEntry.getInterfaceId(), entryList);
					}
				} else {

					if(mappingEntriesMap.containsKey(solMappingEntry.getLocalId())) {
						mappingEntriesMap.get(solMappingEntry.getLocalId()).add(solMappingEntry);
					} else {

						List<SolMappingEntry> entryList = new ArrayList<SolMappingEntry>();
						entryList.add(solMappingEntry);

						mappingEntriesMap.put(solMappingEntry.getLocalId(), entryList);
					}

				}
			}
		}

		return mappingEntriesMap;

	}

	/**
	 * Builds a lookup of entry ID to source-to-target value pairs, keeping only value mappings
	 * whose application is REMOTE. An entry with value mappings but none marked REMOTE still gets
	 * an empty inner map, so containsKey is true for it and lookups of values simply miss. Entries
	 * with no value mappings get no key at all. If two REMOTE mappings share a source value, the
	 * later one wins.
	 */
	private Map<Integer, Map<String, String>> getValueMappingsForRemoteFields(SolMapping solMapping) {

		LOG.debug("[TWXC][getValueMappingsForRemoteFields] ");
		
		Map<Integer, Map<String,String>>  valueMappingQuickFindMap  = new HashMap<Integer, Map<String,String>>();

		SolMappingEntry[] solMappingEntries = solMapping.getMappingEntry();

		for(SolMappingEntry solMappingEntry:solMappingEntries) {

			Map<String,String> valueMapping = new HashMap<String,String>();
			SolValueMapping[] solValueMappings = solMappingEntry.getValueMapping();

			if(solValueMappings != null && solValueMappings.length > 0) {

				for(SolValueMapping solValueMapping : solValueMappings) {

					if(solValueMapping.getApplication() == SolApplicationType.REMOTE) {
						valueMapping.put(solValueMapping.getSourceValue(), solValueMapping.getTargetValue());
					}
				}

				valueMappingQuickFindMap.put(solMappingEntry.getID(), valueMapping);
			}
		}

		return valueMappingQuickFindMap;

	}

	/**
	 * Delegates to the mapping DAO to find the event mappings for an account and event name.
	 */
	public List<SolEventMapping> getEventMappingsForEvent(String accountId, String eventname) {

		return solEntityService.getMappingDao().getAllSolEventMappingsByParams(accountId, eventname);
	}
	
	/**
	 * Transition entries are the mapping's entries whose local id is "wf_transition";
	 * getMappingData evaluates each one to get the target transition.
	 */
	public List<SolMappingEntry> getMappingEntriesForTransition(Integer solMappingId) {

		return solEntityService.getMappingDao().getSolMappingEntriesByLocalId(solMappingId, "wf_transition");
	}
	
	/**
	 * Resolves the target issue data for one mapping. Project key, issue type, value mappings,
	 * attributes and incoming entries are filled only when a project and issue type were found,
	 * and for a sub-task only with a parent as well. Otherwise those fields stay null and only the
	 * transition may be set. For a mapping id that names no mapping, all fields stay null.
	 */
	public MappingData getMappingData(ApplicationUser user, String accountId, Integer solMappingId, Map<String, RemoteAttribute> attributes) {

		LOG.debug("[TWXC][getMappingData] accountId= " + accountId + ", solMappingId= " + solMappingId);

		MappingData mappingData = new MappingData();

		SolMapping  solMapping = solEntityService.getMappingDao().findSolMappingById(solMappingId);
		LOG.debug("[TWXC][getMappingData] solMapping= " + solMapping);
		if(solMapping == null) {
			return mappingData;
		}

		// Indexed by local id, so finding the project, issue type or parent is a lookup of keys
		// such as "projectKey".
		Map<String, List<SolMappingEntry>> outgoingMappingEntries = getMappingEntriesForOutgoingData(solMapping);
		LOG.debug("[TWXC][getMappingData] outgoingMappingEntries=" + outgoingMappingEntries);

		// Used both to resolve project, type and parent here and later, through MappingData, to
		// translate field values.
		Map<Integer, Map<String, String>> valueMappings = getValueMappingsForRemoteFields(solMapping);
		LOG.debug("[TWXC][getMappingData] valueMappings=" + valueMappings);

		String resultProjectKey = null;
		String resultIssueTypeId = null;
		String issueKey = null;
		Long parentIssueId = null;
		boolean isSubTask = false;

		// For a create mapping, nothing exists yet, so project and issue type come from the remote
		// data. The parent is looked up only when the resolved type is a sub-task type.
		if(solMapping.getOperationType() == SolOperationPattern.CREATE_ISSUE) {
			resultProjectKey = findProjectKey(user, attributes, outgoingMappingEntries, valueMappings);
			LOG.debug("[TWXC][getMappingData] resultProjectKey: " + resultProjectKey);

			resultIssueTypeId = findIssueTypeId(user, attributes, outgoingMappingEntries, valueMappings);                    
			LOG.debug("[TWXC][getMappingData] resultIssueTypeId: " + resultIssueTypeId);

			isSubTask = isSubTask(resultIssueTypeId);

			if(isSubTask) {
				parentIssueId = findParentIssueId(user, attributes, outgoingMappingEntries, valueMappings);
			}

		}



		// For update and transition mappings, the target issue is located through IDENTIFY entries
		// and its own project and type are used. parentIssueId stays null and isSubTask stays
		// false here, so the sub-task clause of the check below passes.
		if(solMapping.getOperationType() == SolOperationPattern.UPDATE_ISSUE || solMapping.getOperationType() == SolOperationPattern.TRANSITION ) {

			Issue issue = findIssue(user, attributes, Arrays.asList(solMapping.getMappingEntry()), valueMappings);
			if (issue != null) {
				issueKey = issue.getKey();
				resultProjectKey = issue.getProjectObject().getKey();
				resultIssueTypeId = issue.getIssueTypeId();
			}
		}

		// Filled only when a project and issue type are known; a sub-task also needs a resolved
		// parent, or nothing but the transition is set.
		if  (StringUtils.isNotBlank(resultProjectKey) &&
				StringUtils.isNotBlank(resultIssueTypeId) &&
				(!isSubTask || parentIssueId != null)) {
			
			LOG.debug("[TWXC][getMappingData] using mapping: " + solMapping);

			mappingData.setIssueKey(issueKey);
			mappingData.setIssueTypeId(resultIssueTypeId);
			mappingData.setProjectKey(resultProjectKey);
			mappingData.setValueMappings(valueMappings);
			mappingData.setAttributes(attributes);
			mappingData.setSubTask(isSubTask);
			mappingData.setParentIssueId(parentIssueId);

			// Indexed by interface id, because getIssueInputParametersForAttributeValues walks the
			// remote attribute names and looks up the entries for each one.
			mappingData.setMappingEntries(getMappingEntriesForIncomingData(solMapping));

		}

		// Runs whether or not the check above passed. Each transition entry is evaluated in turn
		// and the last one that yields a non-null value sets the transition.
		if(solMapping.getOperationType() == SolOperationPattern.TRANSITION) {

			List<SolMappingEntry> transitionEntries = getMappingEntriesForTransition(solMappingId);

			for(SolMappingEntry transitionEntry:transitionEntries) {

				String transition = findValue(user, attributes, valueMappings, transitionEntry, false);

				if(transition != null) {
					mappingData.setTransition(transition);
				}
			}
		}

		LOG.debug("[TWXC]mappingData result: " + mappingData );

		return mappingData;
	}
	
	/**
	 * Walks the entries in order and returns the first issue found through an IDENTIFY entry, or
	 * null if none resolves. A local id of "issueKey" (in any case) takes the remote value as an
	 * issue key and asks IssueService for it. A local id starting with "customfield_" searches
	 * issues whose custom field matches the remote value and takes the first hit. Entries of other
	 * types and other local ids are passed over. The remote value is looked up by the entry's
	 * interface id among the keys of the attributes map.
	 */
	private Issue findIssue(ApplicationUser user, Map<String, RemoteAttribute> attributes,
			List<SolMappingEntry> mappingEntries, Map<Integer, Map<String, String>> valueMappings) {
		
		LOG.debug("[TWXC][findIssueKey] autodetecting issueKey");
		
		for (SolMappingEntry mappingEntry : mappingEntries) {
			
			if(mappingEntry.getSolMappingType() == SolMappingType.IDENTIFY) {
				if(mappingEntry.getLocalId().equalsIgnoreCase("issueKey")) {
					LOG.debug("[TWXC][findIssueKey] match issueKey bei direct value");
					String issueKey = null;
					RemoteAttribute issueKeyAttribute = attributes.get(mappingEntry.getInterfaceId());
					if(issueKeyAttribute != null) {
						issueKey = issueKeyAttribute.getValue();
						if(StringUtils.isNotBlank(issueKey)) {
							IssueResult result = issueService.getIssue(user, issueKey);
							if(result.isValid()) {
								return result.getIssue();
							}
						}
					}
				} else {
					String customfieldId = mappingEntry.getLocalId();
					if(StringUtils.startsWith(customfieldId, "customfield_")) {
						LOG.debug("[TWXC][findIssueKey] search issueKey by customfield matching");
						String searchValue = null;
						RemoteAttribute searchValueAttribute = attributes.get(mappingEntry.getInterfaceId());
						if(searchValueAttribute != null) {
							searchValue = searchValueAttribute.getValue();
							List<Issue> issues = SolIssueSearch.getIssuesByValueMatch(customfieldId, searchValue, user);
							if (!issues.isEmpty()) {
								return issues.get(0);
							}
						}
					}
				}
			}			
		}
		
		return null;
	}

	/**
	 * Tries the entries under "parentIssueKey" in order until one yields a value, then resolves
	 * that key through IssueService. It returns null when no entry yields a value or when the key
	 * does not resolve to a valid issue for the user. Only the id is returned, since that is what
	 * MappingData carries.
	 */
	private Long findParentIssueId(ApplicationUser user, Map<String, RemoteAttribute> attributes,
			Map<String, List<SolMappingEntry>> outgoingMappingEntries, Map<Integer, Map<String, String>> valueMappings) {

		String resultParentIssueKey = null;
		LOG.debug("[TWXC][findParentIssueId] autodetecting parentIssueId");
		if(outgoingMappingEntries.containsKey("parentIssueKey")) {

			List<SolMappingEntry> mappingEntryList = outgoingMappingEntries.get("parentIssueKey");

			boolean found = false;
			Iterator<SolMappingEntry> mappingEntryListIterator = mappingEntryList.iterator();

			while (!found && mappingEntryListIterator.hasNext()) {

				SolMappingEntry solMappingEntry = mappingEntryListIterator.next();
				// found is false at every call, because the loop stops as soon as a value is
				// returned.
				resultParentIssueKey = findValue(user, attributes, valueMappings, solMappingEntry, found);
				found = resultParentIssueKey != null;

			}
		}

		if(resultParentIssueKey != null) {
			IssueResult parentIssueResult = issueService.getIssue(user, resultParentIssueKey);
			if(parentIssueResult.isValid()) {
				LOG.debug("[TWXC][findParentIssueId] found issueId: " + parentIssueResult.getIssue().getId() + " for key: " + resultParentIssueKey);
				return parentIssueResult.getIssue().getId();
			}
		}

		return null;
	}

	/**
	 * Takes the first non-null value from the entries under "projectKey", then drops it to null if
	 * no project has that current key. getMappingData then treats the mapping as unresolved.
	 */
	private String findProjectKey(ApplicationUser user, Map<String, RemoteAttribute> attributes,
			Map<String, List<SolMappingEntry>> outgoingMappingEntries, Map<Integer, Map<String, String>> valueMappings) {


		String resultProjectKey = null;
		LOG.debug("[TWXC][findProjectKey] autodetecting projectkey");
		if(outgoingMappingEntries.containsKey("projectKey")) {

			List<SolMappingEntry> mappingEntryList = outgoingMappingEntries.get("projectKey");

			boolean found = false;
			Iterator<SolMappingEntry> mappingEntryListIterator = mappingEntryList.iterator();

			while (!found && mappingEntryListIterator.hasNext()) {

				SolMappingEntry solMappingEntry = mappingEntryListIterator.next();
				resultProjectKey = findValue(user, attributes, valueMappings, solMappingEntry, found);
				found = resultProjectKey != null;

			}
		}

		if (resultProjectKey != null && projectManager.getProjectByCurrentKey(resultProjectKey) == null) {
			resultProjectKey = null;
		}


		return resultProjectKey;
	}

	/**
	 * Prefers entries under "issueTypeId" and uses those under "issuetype" only when the former
	 * are absent or empty. The resolved value may be an issue type name or id, and getIssueTypeId
	 * turns it into an id. A blank or missing value gives null.
	 */
	private String findIssueTypeId(ApplicationUser user, Map<String, RemoteAttribute> attributes,
			Map<String, List<SolMappingEntry>> outgoingMappingEntries, Map<Integer, Map<String, String>> valueMappings) {

		LOG.debug("[TWXC][findIssueTypeId] autodetecting issueTypeId");
		if(outgoingMappingEntries.containsKey("issueTypeId") || outgoingMappingEntries.containsKey("issuetype")) {

			List<SolMappingEntry> mappingEntryList = outgoingMappingEntries.get("issueTypeId");

			if (mappingEntryList == null || mappingEntryList.isEmpty()) {
				// Legacy 
				mappingEntryList = outgoingMappingEntries.get("issuetype");
			}

			String nameOrId = null;
			if (mappingEntryList != null) {

				boolean found = false;
				Iterator<SolMappingEntry> mappingEntryListIterator = mappingEntryList.iterator();

				while (!found && mappingEntryListIterator.hasNext()) {

					SolMappingEntry solMappingEntry = mappingEntryListIterator.next();
					nameOrId = findValue(user, attributes, valueMappings, solMappingEntry, found);
					found = nameOrId != null;
				}
			}

			if(StringUtils.isNotBlank(nameOrId)) {
				return getIssueTypeId(nameOrId);
			}
		}


		return null;
	}


	/**
	 * Returns the value one entry gives for the remote data, or null. A converter on a
	 * non-VELOCITY entry is a condition: if its rendered result equals "false" in any case, the
	 * entry yields null. A VELOCITY entry's value is the rendered template. DIRECT returns the
	 * remote value unchanged. MAPPED translates it through the entry's value mapping, for example
	 * remote "High" with mapping {"High": "2"} gives "2", while an unmapped value gives null.
	 * Setting found changes only this local copy; callers decide from the returned value.
	 */
	private String findValue(ApplicationUser user, Map<String, RemoteAttribute> attributes, Map<Integer, Map<String, String>> valueMappings, SolMappingEntry solMappingEntry,
			boolean found) {

		String value=null;

		String remoteField = solMappingEntry.getInterfaceId();
		
		// Keyed by each attribute's own name, which the remote field here (the entry's interface
		// id) must match.
		Map<String, String> attributeValues = getAttributeValueMap(attributes);
		
		boolean condition = true;

		if(solMappingEntry.getSolMappingType() != SolMappingType.VELOCITY && !StringUtils.isEmpty(solMappingEntry.getConverter())) {
			String evalCondition = evalVelocity(user, solMappingEntry, attributeValues, null);

			LOG.trace("[TWXC][findValue] condition evaluated to: '" + evalCondition + "'");

			if(StringUtils.equalsIgnoreCase(evalCondition, "false")) {
				condition = false;
			}
		}

		if(condition) {

			if(solMappingEntry.getSolMappingType() == SolMappingType.VELOCITY) {

				LOG.debug("[TWXC][findValue] modus: VELOCITY" );

				// Rendered without a user or issue key, so the template sees no issue, and both
				// the user passed to the helper and the log entry's user name are null.
				value = evalVelocity(null, solMappingEntry, attributeValues, null);
				LOG.debug("[TWXC][findValue] value from velocity template: " + value);
				found = true;

			} else {

				String remoteValue = attributeValues.get(remoteField);

				LOG.debug("[TWXC][findValue] remoteField: " + remoteField);
				LOG.debug("[TWXC][findValue] remoteValue: " + remoteValue);

				if(remoteValue != null ){

					if(solMappingEntry.getSolMappingType() == SolMappingType.DIRECT) {

						LOG.debug("[TWXC][findValue] modus: DIRECT" );

						value = remoteValue;
						found = true;

						LOG.debug("[TWXC][findValue] value from remote value: " + value);
					}

					if(solMappingEntry.getSolMappingType() == SolMappingType.MAPPED) {

						if(valueMappings.containsKey(solMappingEntry.getID()))  {

							LOG.debug("[TWXC][findValue] modus: MAPPED" );

							Map<String,String> valueMapping = valueMappings.get(solMappingEntry.getID());
							LOG.debug("[TWXC][findValue] valueMapping: " + valueMapping);

							if(valueMapping.containsKey(remoteValue)) {
								value = valueMapping.get(remoteValue);
								found = true;

								LOG.debug("[TWXC][findValue] value from valuemapping: " + value);
							}
						}
					}
				}
			}
		} 

		LOG.debug("[TWXC][findValue] value: " + value);

		return value;
	}
	

	/**
	 * Renders the entry's converter as a Velocity fragment, with the attribute values under "data"
	 * and a SolVelocityHelper under "system". The issue is loaded only when both a user and a
	 * non-blank issue key are given; otherwise the helper receives a null issue. The result is
	 * stripped of surrounding whitespace, so a template that renders " false\n" still counts as
	 * the condition "false".
	 */
	private String evalVelocity(ApplicationUser user, SolMappingEntry solMappingEntry, Map<String, String> attributeValues, String issueKey) {
	
		String velocityTemplate = solMappingEntry.getConverter();
		Issue issue = null;
		
		String username = null;
		if (user != null && StringUtils.isNotBlank(issueKey)) {
			username = user.getName();
			IssueResult issueResult = issueService.getIssue(user, issueKey);
			if (issueResult.isValid()) {
				issue = issueResult.getIssue();
			}
		}

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("data", attributeValues);
		context.put("system", new SolVelocityHelper(user, issue, linkingUtils, solEntityService));
		String value = "";

		try {

			LOG.debug("[TWXC]template: " + velocityTemplate);

			value =  templateRenderer.renderFragment(velocityTemplate, context);
			
		} catch (Exception e) {
			
			String message = "[TWXC][evalVelocity] error while rendering template for mappingEntry ("+solMappingEntry.getInterfaceId()+" - "+solMappingEntry.getLocalId()+"):\n";
			LOG.error(message, e);
			solEntityService.getTransactionLogDao().create("", null, issueKey, null, username, "ERROR", message, new JSONObject(attributeValues).toString(4), null);

		}

		// When debug logging is on, every render is also written to the transaction log, one
		// record per evaluation.
		if (LOG.isDebugEnabled()) {
			String message = "[TWXC][evalVelocity] evaluated value: '" + value + "' for mappingEntry ("+solMappingEntry.getInterfaceId()+" - "+solMappingEntry.getLocalId()+")";
			solEntityService.getTransactionLogDao().create("", null, issueKey, null, username, "DEBUG", message, new JSONObject(attributeValues).toString(4), null);		
			LOG.debug(message);
		}

		return StringUtils.strip(value);

	}
	
	/**
	 * Needs the MappingData that getMappingData filled in; if the project key or issue type id was
	 * left unresolved, the lookups below throw. Screen checks are skipped. Parameters not given
	 * keep their existing values, so on an update only the mapped fields change. Each remote
	 * attribute name is matched to the entries with that interface id, and each entry that passes
	 * its condition writes its value into the parameters.
	 */
	public IssueInputParameters getIssueInputParametersForAttributeValues(ApplicationUser user, String accountId, MappingData mappingData, Issue issue) throws Exception {
		
		Project project = projectManager.getProjectByCurrentKeyIgnoreCase(mappingData.getProjectKey());
		
		if(project == null) {
			throw new Exception("Project with key '" + mappingData.getProjectKey() + "' does not exist.");
		}
		
		IssueType issueType = constantsManager.getIssueType(mappingData.getIssueTypeId());
		
		if(issueType == null) {
			throw new Exception("IssueType with id '" + mappingData.getIssueTypeId() + "' does not exist.");
		}
		
		Map<String, List<SolMappingEntry>> mappingEntries = mappingData.getMappingEntries();
		Map<Integer, Map<String, String>> valueMappings = mappingData.getValueMappings();
		Map<String, RemoteAttribute> attributes = mappingData.getAttributes();
		Map<String, String> attributeValues = getAttributeValueMap(attributes);
		
		IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
	    issueInputParameters.setSkipScreenCheck(true);
	    
	    issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true);
	    issueInputParameters.setProjectId(project.getId());
	    issueInputParameters.setIssueTypeId(issueType.getId());

		// Iterates the keys of the attributes map, so an attribute is mapped only when its key
		// equals an entry's interface id.
		for (String remoteFieldName : attributes.keySet()) {
			
			if(mappingEntries.containsKey(remoteFieldName)) {
				
				List<SolMappingEntry> mappingEntryList = mappingEntries.get(remoteFieldName);
				LOG.trace("[TWXC]MAPPING: entries for remote field " + remoteFieldName + " : " + mappingEntryList.size());
				
				for (SolMappingEntry mappingEntry : mappingEntryList) {
				
					// Only these four types write values; IDENTIFY entries serve just to find the
					// issue in findIssue.
					if(mappingEntry.getSolMappingType() == SolMappingType.DIRECT || mappingEntry.getSolMappingType() == SolMappingType.MAPPED
							|| mappingEntry.getSolMappingType() == SolMappingType.VELOCITY || mappingEntry.getSolMappingType() == SolMappingType.MULTI) {

						boolean condition = true;
						
						// Here the condition template is rendered with the user and issue key, so
						// it can read the target issue, unlike in findValue.
						if(mappingEntry.getSolMappingType() != SolMappingType.VELOCITY && !StringUtils.isEmpty(mappingEntry.getConverter())) {
							
							String evalCondition = evalVelocity(user, mappingEntry, attributeValues, mappingData.getIssueKey());
						
							LOG.trace("[TWXC]MAPPING: condition evaluated to: '" + evalCondition + "'");
							
							if(StringUtils.equalsIgnoreCase(evalCondition, "false")) {
								condition = false;
							}
						}

						if(condition) {
						
							RemoteAttribute attribute = attributes.get(remoteFieldName);
							
							String localFieldId = mappingEntry.getLocalId();
							// May be null. Below, a null value and a blank value are handled
							// differently.
							String remoteValue = attribute.getValue();
							
							String localValue = null;
							boolean valueWasSet = false;
							
							// For version and component fields, the value is split on commas and
							// each part is stripped, for example " 1.0 , 2.0" gives "1.0,2.0".
							// StringUtils.split drops empty parts. A blank remote value produces
							// no parts but still marks the value as set, so the field is written
							// with null and cleared. A null remote value writes nothing.
							if(mappingEntry.getSolMappingType() == SolMappingType.DIRECT) {
								
								if(StringUtils.equals(localFieldId, "versions") || 
								   StringUtils.equals(localFieldId, "fixVersions") || 
								   StringUtils.equals(localFieldId, "components")) {
								
								    List<String> valueList = new ArrayList<String>();

								    String[] remotevalues = StringUtils.split(remoteValue, ",");
								
								    if(remotevalues != null) {
									    for (String singleValue : remotevalues) {
										    valueList.add(StringUtils.strip(singleValue));
									    }
								    }
								
								    if(!valueList.isEmpty()) {
							            localValue = StringUtils.join(valueList, ",");
							            valueWasSet = true;
								    }
								    
								    if(remoteValue != null && StringUtils.isBlank(remoteValue)) {
								    	valueWasSet	= true;						    	
								    }
								    
								} else {
							
								    // For any other field a DIRECT entry always marks the value as
								    // set, so a blank or null remote value writes null to the
								    // field.
								    if(remoteValue != null && StringUtils.isNotBlank(remoteValue)) {
						
									    localValue = remoteValue;
								
								    } 
						            valueWasSet = true;

								}
							} 
							
							// An unmapped non-blank value writes nothing, while a blank value
							// clears the field. The entry needs a key in the value mappings, which
							// only exists when it has value mappings.
							if(mappingEntry.getSolMappingType() == SolMappingType.MAPPED && valueMappings.containsKey(mappingEntry.getID())) {
								
								if(valueMappings.get(mappingEntry.getID()).containsKey(remoteValue)) {
									
								    localValue = valueMappings.get(mappingEntry.getID()).get(remoteValue);
								    valueWasSet = true;
								    
								} else if(remoteValue != null && StringUtils.isBlank(remoteValue)) {
									
									valueWasSet	= true;						    	
								
								}
							}
								
							// The rendered template is the value. A local id of
							// "velocity_evaluation" renders the template without writing any
							// field.
							if(mappingEntry.getSolMappingType() == SolMappingType.VELOCITY) {
				
								localValue = evalVelocity(user, mappingEntry, attributeValues, mappingData.getIssueKey());
								
								if(!StringUtils.equalsIgnoreCase(localFieldId, "velocity_evaluation")) {
									valueWasSet = true;
								}
							}


							// Each comma-separated part is stripped and translated on its own, and
							// parts with no mapping are dropped. Example: "a, b, x" with {"a":
							// "A", "b": "B"} gives "A,B". If nothing maps, a blank remote value
							// clears the field and any other value writes nothing.
							if(mappingEntry.getSolMappingType() == SolMappingType.MULTI && valueMappings.containsKey(mappingEntry.getID())) {

								Map<String,String> valueMapping = valueMappings.get(mappingEntry.getID());

								List<String> valueList = new ArrayList<String>();

								String[] remotevalues = StringUtils.split(remoteValue, ",");

								if(remotevalues != null) {
									for (String singleValue : remotevalues) {
										if(valueMapping.containsKey(StringUtils.strip(singleValue))) {
											String mappedValue = valueMapping.get(StringUtils.strip(singleValue));
											valueList.add(mappedValue);
										}
									}
								}

								if(!valueList.isEmpty()) {
									localValue = StringUtils.join(valueList, ",");
									valueWasSet = true;
								}
								
								if(remoteValue != null && StringUtils.isBlank(remoteValue)) {
									valueWasSet = true;
								}
							}

								
							// localValue can be null at this point, which is how a field gets
							// cleared.
							if(valueWasSet) {
																
								if(StringUtils.startsWith(localFieldId, "customfield_")) {
									
									CustomField customField = fieldManager.getCustomField(localFieldId);

									if(customField != null) {
										
										LOG.trace("[TWXC] customField key: " + customField.getCustomFieldType().getKey());
										
										// For a multi-value option field, the option values are
										// replaced by option ids from the field's options for this
										// project and issue type. The ids follow the option list's
										// order, not the input order. If no option matches, the
										// plain values are written. A null localValue falls
										// through to the last branch, which writes a single null
										// element.
										if(localValue != null && mappingEntry.getSolMappingType() == SolMappingType.MULTI) {
											
											if(customField.getCustomFieldType() instanceof MultipleCustomFieldType) {
												
												List<String> rawOptions = Arrays.asList(StringUtils.split(localValue, ","));
												List<String> optionIds = new ArrayList<String>();
												
												List<Option> options = FieldOptionUtils.getOptionsForCustomField(customField, project.getId(), issueType.getId());
												for (Option option : options) {
													
													if(rawOptions.contains(option.getValue())) {
														optionIds.add(option.getOptionId().toString());
													}
												}
												
												if(!optionIds.isEmpty()) {
													localValue = StringUtils.join(optionIds, ",");
												}
												
											}
											
											String[] values = StringUtils.split(localValue, ",");
							            
								            issueInputParameters.addCustomFieldValue(localFieldId, values);
							            
							            
										} else if(localValue != null && StringUtils.equals(customField.getCustomFieldType().getKey(), "com.pyxis.greenhopper.jira:gh-sprint")) {

											sprintHelper.updateIssueInputParameters(user, issue, localFieldId, issueInputParameters, localValue);
											
										} else {

											if (localValue != null && customField.getCustomFieldType() instanceof DateCFType) {
												
												// The date arrives as a date string, is parsed, and
												// is written in the form the field type produces
												// from a Date.
												Date parsedDate = Dates.fromDateString(localValue);
												localValue = customField.getCustomFieldType().getStringFromSingularObject(parsedDate);	
											}
											
											if (localValue != null && customField.getCustomFieldType() instanceof DateTimeCFType) {
												// Parsed as an ISO date-time and written in the
												// field type's own string form.
												DateTime parsedDateTime = Dates.fromISODateTimeString(localValue);
												localValue = customField.getCustomFieldType().getStringFromSingularObject(parsedDateTime.toDate());	
											}

											if (localValue != null && customField.getCustomFieldType() instanceof UserCFType) {
												// The value is resolved by user name or e-mail
												// through UserHelper and replaced by what it
												// returns.
												localValue = UserHelper.getUserByNameOrMail(localValue);
											}
											
											// A non-numeric value for an option field is taken as
											// an option name and turned into its id. A numeric
											// value is passed as it is, as an id. If no option has
											// that name, the name stays.
											if (customField.getCustomFieldType() instanceof MultipleCustomFieldType && !StringUtils.isNumeric(localValue)) {
												Option option = FieldOptionUtils.getOptionByName(localValue, customField, project.getId(), issueType.getId());
												if (option != null) {
													localValue = option.getOptionId().toString();
												}
											}
											
											LOG.trace("[TWXC]MAPPING: remote (" + remoteFieldName + " : " + remoteValue + ") TO local (" + localFieldId + " : " + localValue + ")");								
											
								            // only mapped value will be set
								            issueInputParameters.addCustomFieldValue(localFieldId, new String[]{localValue});
										}
									 }
									
								} else {
									// Local ids that do not name a custom field are resolved as
									// system fields; an unknown id writes nothing.
									Field localsystemField = fieldManager.getField(localFieldId);										
									if(localsystemField != null) {
											
											// Version names are matched exactly against this
											// project's versions and passed as ids. Names with no
											// match are dropped, and with no match at all an empty
											// array is passed. localValue is rewritten to
											// "name(id)" pairs only for the trace line, for
											// example "1.0(10010)".
											if(localValue != null && (StringUtils.equals(localFieldId,"versions") ||
											   StringUtils.equals(localFieldId,"fixVersions"))) {
													
												    List<String> rawVersions = Arrays.asList(StringUtils.split(localValue, ","));
													List<Long> versionIds = new ArrayList<Long>();
													List<String> versionNames = new ArrayList<String>();
													
													List<Version> versions = FieldOptionUtils.getVersions(project.getId());
													for (Version version : versions) {
														
														if(rawVersions.contains(version.getName())) {
															versionIds.add(version.getId());
															versionNames.add(version.getName() + "(" + version.getId() + ")");
														}
													}
													
													if(!versionIds.isEmpty()) {
														localValue = StringUtils.join(versionNames, ",");
													}
													
													Long[] values = versionIds.toArray(new Long[versionIds.size()]);
													
													LOG.trace("[TWXC]MAPPING: remote (" + remoteFieldName + " : " + remoteValue + ") TO local (" + localFieldId + " : " + localValue + ")");
													SolRestDataUtil.addSystemFieldValue(localsystemField, localFieldId, values, issueInputParameters, project);

											}  else if(localValue != null && StringUtils.equals(localFieldId, "components")) {
												
												List<String> rawComponents = Arrays.asList(StringUtils.split(localValue, ","));
												List<Long> componentIds = new ArrayList<Long>();
												List<String> componentNames = new ArrayList<String>();
												
												List<ProjectComponent> components = FieldOptionUtils.getComponents(project.getId());
												for (ProjectComponent component : components) {
													
													if(rawComponents.contains(component.getName())) {
														componentIds.add(component.getId());
														componentNames.add(component.getName() + "(" + component.getId() + ")");
													}
												}
												
												if(!componentIds.isEmpty()) {
													localValue = StringUtils.join(componentNames, ",");
												}
												
												Long[] values = componentIds.toArray(new Long[componentIds.size()]);
												
												LOG.trace("[TWXC]MAPPING: remote (" + remoteFieldName + " : " + remoteValue + ") TO local (" + localFieldId + " : " + localValue + ")");
												SolRestDataUtil.addSystemFieldValue(localsystemField, localFieldId, values, issueInputParameters, project);
												LOG.trace("[TWXC]MAPPING: issueInputParameters components: " + issueInputParameters.getComponentIds() + ")");

											}										
											else {
												
												// Any other system field gets the string value, and
												// SolRestDataUtil turns it into the matching
												// parameter.
												LOG.trace("[TWXC]MAPPING: remote (" + remoteFieldName + " : " + remoteValue + ") TO local (" + localFieldId + " : " + localValue + ")");
												SolRestDataUtil.addSystemFieldValue(localsystemField, localFieldId, localValue, issueInputParameters, project);
											
											}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return issueInputParameters;
	}

	/**
	 * Re-keys the attribute values by each RemoteAttribute's own name, which is what Velocity
	 * templates see as "data" and what findValue looks up. If two attributes share a name, one
	 * value overwrites the other.
	 */
	private Map<String, String> getAttributeValueMap(Map<String, RemoteAttribute> attributes) {
		Map<String, String> attributeValues = new HashMap<>();
		for( RemoteAttribute attributeEntry : attributes.values() ) {
			attributeValues.put(attributeEntry.getAttribute(), attributeEntry.getValue());
		}
		return attributeValues;
	}

	/**
	 * Returns the id of the first issue type whose name or id equals the given text exactly, so a
	 * name such as "Bug" and its id both resolve to the same id. It returns null when nothing
	 * matches.
	 */
	private String getIssueTypeId(String nameOrId) {

		LOG.debug("[TWXC][getIssueType] searching for: " + nameOrId);
		for (IssueType issueType : constantsManager.getAllIssueTypeObjects()) {
			if (StringUtils.equals(issueType.getName(), nameOrId) || StringUtils.equals(issueType.getId(), nameOrId)) {
				return issueType.getId();
			}
		}
		return null;
	}

	/**
	 * An id naming no issue type counts as not a sub-task. The Boolean is unboxed by the caller.
	 */
	private Boolean isSubTask(String issueTypeId) {

		LOG.debug("[TWXC][isSubTask] checking type for: " + issueTypeId);
		IssueType  issueType = constantsManager.getIssueType(issueTypeId);
		if(issueType != null) {
			return issueType.isSubTask();
		} else {
			return  Boolean.FALSE;
		}
	}
	
	/**
	 * Carries what getMappingData resolved over to getIssueInputParametersForAttributeValues.
	 * Every field stays at its default until getMappingData sets it, and the resolved fields are
	 * set only when project and issue type were found.
	 */
	class MappingData {
		
		/**
		 * Keyed by remote interface id, matching the keys of the attributes map.
		 */
		private Map<String, List<SolMappingEntry>> mappingEntries = null;
		/**
		 * Keyed by mapping entry ID; holds only REMOTE source-to-target pairs.
		 */
		private Map<Integer, Map<String, String>> valueMappings = null;
		private String  projectKey = null;
		private String  issueTypeId = null;
		/**
		 * Set only for update and transition mappings, from the issue found through IDENTIFY
		 * entries; it lets condition and value templates load the issue.
		 */
		private String issueKey = null;
		/**
		 * Set only when a sub-task is created and its parent key resolved.
		 */
		private Long parentIssueId = null;
		/**
		 * The last non-null value produced by the mapping's "wf_transition" entries.
		 */
		private String transition = null;
		private Map<String, RemoteAttribute> attributes = null;
		private boolean isSubTask = false;

		public MappingData() {
		}

		public Map<String, List<SolMappingEntry>> getMappingEntries() {
			return mappingEntries;
		}
		
		public void setMappingEntries(Map<String, List<SolMappingEntry>> mappingEntries) {
			this.mappingEntries = mappingEntries;
		}
		
		public Map<Integer, Map<String, String>> getValueMappings() {
			return valueMappings;
		}
		
		public void setValueMappings(Map<Integer, Map<String, String>> valueMappings) {
			this.valueMappings = valueMappings;
		}
		
		public String getProjectKey() {
			return projectKey;
		}
		
		public void setProjectKey(String projectKey) {
			this.projectKey = projectKey;
		}
		
		public String getIssueTypeId() {
			return issueTypeId;
		}
		
		public void setIssueTypeId(String issueTypeId) {
			this.issueTypeId = issueTypeId;
		}

		public String getIssueKey() {
			return issueKey;
		}

		public void setIssueKey(String issueKey) {
			this.issueKey = issueKey;
		}
		
		public Long getParentIssueId() {
			return parentIssueId;
		}

		public void setParentIssueId(Long parentIssueId) {
			this.parentIssueId = parentIssueId;
		}

		public Map<String, RemoteAttribute> getAttributes() {
			return attributes;
		}
		
		public void setAttributes(Map<String, RemoteAttribute> attributes) {
			this.attributes = attributes;
		}
		
		public String getTransition() {
			return transition;
		}
		
		public void setTransition(String transition) {
			this.transition = transition;
		}
		
		public boolean isSubTask() {
			return isSubTask;
		}

		public void setSubTask(boolean isSubTask) {
			this.isSubTask = isSubTask;
		}

		@Override
		public String toString() {
			return "MappingData [mappingEntries=" + mappingEntries + ", valueMappings=" + valueMappings
					+ ", projectKey=" + projectKey + ", issueTypeId=" + issueTypeId + ", issueKey=" + issueKey
					+ ", parentIssueId=" + parentIssueId + ", transition=" + transition + ", attributes=" + attributes
					+ ", isSubTask=" + isSubTask + "]";
		}
	}

}
