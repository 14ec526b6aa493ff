/*
 * Exports the plugin's stored configuration (accounts, event handlers, operation schemes with
 * their event mappings, mapping entries and value mappings, and panel tabs) to pretty-printed
 * JSON, and imports such JSON back into the database. Export reads every entity through the entity
 * service's DAOs and copies each into a flat wrapper, with enum fields stored as their constant
 * names and references stored as numeric ids. The resulting SolConfiguration is then serialized
 * with Jackson. Import first deletes whole entity groups as its flags request, then handles
 * accounts, event handlers, operation data and panel tabs in that order, and records each decision
 * in the ActionLog. Operation data is written parents before children, because the ids in the file
 * are translated to the newly created database ids through maps filled during the import.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolPanelTab;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.configuration.SolAccountWrapper;
import de.galmelin.jira.plugins.sol.configuration.SolConfiguration;
import de.galmelin.jira.plugins.sol.configuration.SolEventHandlerWrapper;
import de.galmelin.jira.plugins.sol.configuration.SolEventMappingWrapper;
import de.galmelin.jira.plugins.sol.configuration.SolMappingEntryWrapper;
import de.galmelin.jira.plugins.sol.configuration.SolOperationSchemeWrapper;
import de.galmelin.jira.plugins.sol.configuration.SolPanelTabWrapper;
import de.galmelin.jira.plugins.sol.configuration.SolValueMappingWrapper;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolApplicationType;
import de.galmelin.jira.plugins.sol.enums.SolCallType;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.enums.SolMappingType;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.utils.ActionLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a plugin component so it can be injected; beyond the two injected services it
 * keeps no state between calls.
 */
@JiraComponent
public class SolConfigurationService {

	private final static Logger LOG = LoggerFactory.getLogger(SolConfigurationService.class);
	
	/**
	 * Supplies the DAOs for accounts, event handlers, mapping data and panel tabs; every database
	 * read and write in this class goes through it.
	 */
	private final transient SolEntityService entityService;
	/**
	 * Resolves custom field ids to names and field types on export, and matches them back by name
	 * and type on import.
	 */
	@ComponentImport
	private final transient CustomFieldManager customFieldManager;
	
	/**
	 * Both services are injected through the constructor so the fields can stay final.
	 */
	@Autowired
	public SolConfigurationService(SolEntityService entityService, CustomFieldManager customFieldManager) {
		this.entityService = entityService;
		this.customFieldManager = customFieldManager;
	}
	
	/**
	 * Builds the configuration from the database and serializes it with indentation. If Jackson
	 * fails, the error is logged and null is returned, so callers must check for null.
	 */
	public String getConfigurationAsJsonString() {
		String json = null;
		SolConfiguration configuration = getConfiguration();
		ObjectWriter objectWriter = new ObjectMapper().writer().withDefaultPrettyPrinter();
		try {
			json = objectWriter.writeValueAsString(configuration);
		} catch(Exception e) {
			LOG.error("[TWXC]Could not generate json for configuration", e);
		}
		return json;
	}

	/**
	 * Parses JSON text into a SolConfiguration. Any parse or mapping error is logged and yields
	 * null instead of an exception.
	 */
	public SolConfiguration getConfigurationFromString(String content) {
		SolConfiguration configuration = null;
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			configuration = objectMapper.readValue(content, SolConfiguration.class);
		} catch(Exception e) {
			LOG.error("[TWXC]Could not parse configuration from file content", e);
		}
		return configuration;
	}


	//Get data from database methods
	private SolConfiguration getConfiguration() {
		// Orphaned value mappings are removed first, because getWrappedValueMapping dereferences
		// the mapping entry of every value mapping and would fail on a null one.
		cleanUpOperationDB();
		List<SolAccountWrapper> accounts = getAccountWrappers();
		List<SolEventHandlerWrapper> eventHandlers = getSolEventHandlerWrappers();
		List<SolOperationSchemeWrapper> operationSchemes = getSolOperationSchemeWrappers();
		List<SolEventMappingWrapper> eventMappings = getSolEventMappingWrappers();
		List<SolMappingEntryWrapper> mappingEntries = getSolMappingEntryWrappers();
		List<SolValueMappingWrapper> valueMappings = getSolValueMappingWrappers();
		List<SolPanelTabWrapper> panelTabs = getSolPanelTabWrappers();
		
		return new SolConfiguration(
				accounts, eventHandlers, eventMappings,
				operationSchemes, mappingEntries, valueMappings,
				panelTabs);
	}	
	
	/**
	 * This and the following list builders return an empty list when the DAO returns null, so the
	 * exported JSON holds empty arrays rather than nulls.
	 */
	private List<SolAccountWrapper> getAccountWrappers() {
		List<SolAccountWrapper> accounts = new ArrayList<SolAccountWrapper>();
		// The account and event handler DAOs return arrays, while the mapping and panel DAOs
		// return lists, hence the Arrays.asList conversion here.
		SolAccount[] allAccounts = entityService.getAccountDao().getAll();
		if(allAccounts != null) {
			accounts = Arrays.asList(allAccounts).stream()
					.map(account -> getWrappedAccount(account)).collect(Collectors.toList());
		}
		return accounts;
	}

	private List<SolEventHandlerWrapper> getSolEventHandlerWrappers() {
		List<SolEventHandlerWrapper> eventHandlers = new ArrayList<SolEventHandlerWrapper>();
		SolEventHandler[] allEventHandlers = entityService.getEventHandlerDao().getAll();
		if(allEventHandlers != null) {
			eventHandlers = Arrays.asList(allEventHandlers).stream()
					.map(eventHandler -> getWrappedEventHandler(eventHandler)).collect(Collectors.toList());
		}
		return eventHandlers;
	}
	
	private List<SolOperationSchemeWrapper> getSolOperationSchemeWrappers() {
		List<SolOperationSchemeWrapper> operationSchemes = new ArrayList<SolOperationSchemeWrapper>();
		// Operation schemes are stored as SolMapping entities. Their database ids are exported so
		// that event mappings and mapping entries in the same file can refer to them.
		List<SolMapping> allSolMappings = entityService.getMappingDao().getAllSolMappings();
		if(allSolMappings != null) {
			operationSchemes = allSolMappings.stream()
					.map(solMapping -> getWrappedOperationScheme(solMapping)).collect(Collectors.toList());
		}
		return operationSchemes;
	}

	private List<SolEventMappingWrapper> getSolEventMappingWrappers() {
		List<SolEventMappingWrapper> eventMappings = new ArrayList<SolEventMappingWrapper>();
		// Each event mapping carries the id of its scheme, which the import translates through
		// operationSchemeIdMap.
		List<SolEventMapping> allSolEventMappings = entityService.getMappingDao().getAllSolEventMappings();
		if(allSolEventMappings != null) {
			eventMappings = allSolEventMappings.stream()
					.map(solEventMapping -> getWrappedEventMapping(solEventMapping)).collect(Collectors.toList());
		}
		return eventMappings;
	}
	
	private List<SolMappingEntryWrapper> getSolMappingEntryWrappers() {
		List<SolMappingEntryWrapper> mappingEntries = new ArrayList<SolMappingEntryWrapper>();
		// Each mapping entry carries its own id and its scheme id; both are translated during
		// import.
		List<SolMappingEntry> allSolMappingEntries = entityService.getMappingDao().getAllSolMappingEntries();
		if(allSolMappingEntries != null) {
			mappingEntries = allSolMappingEntries.stream()			
					.map(solMappingEntry -> getWrappedMappingEntry(solMappingEntry)).collect(Collectors.toList());
		}
		return mappingEntries;
	}

	private List<SolValueMappingWrapper> getSolValueMappingWrappers() {
		List<SolValueMappingWrapper> valueMappings = new ArrayList<SolValueMappingWrapper>();
		// This list is read after cleanUpOperationDB has run, so every value mapping here has a
		// mapping entry.
		List<SolValueMapping> allSolValueMappings = entityService.getMappingDao().getAllSolValueMappings();
		if(allSolValueMappings != null) {
			valueMappings = allSolValueMappings.stream()
					.map(solValueMapping -> getWrappedValueMapping(solValueMapping)).collect(Collectors.toList());
		}
		return valueMappings;
	}

	private List<SolPanelTabWrapper> getSolPanelTabWrappers() {
		List<SolPanelTabWrapper> panelTabWrappers = new ArrayList<SolPanelTabWrapper>();
		// Panel tabs reference no other exported entity and need no id translation.
		List<SolPanelTab> allPanelTabs = entityService.getPanelTabDao().getAll();
		if(allPanelTabs != null) {
			panelTabWrappers = allPanelTabs.stream()
					.map(solPanelTab -> getWrappedPanelTab(solPanelTab)).collect(Collectors.toList());
		}
		return panelTabWrappers;
	}

	
	//Wrapper mapping methods
	private SolEventHandlerWrapper getWrappedEventHandler(SolEventHandler eventHandler) {
		// Enum fields are exported by constant name, and writeEventHandlerWrapperToDB turns them
		// back with valueOf; a null pattern here would throw NullPointerException.
		SolEventHandlerWrapper eventHandlerWrapper = new SolEventHandlerWrapper();
		eventHandlerWrapper.setAccountId(eventHandler.getAccountId());
		eventHandlerWrapper.setProjectKey(eventHandler.getProjectKey());
		eventHandlerWrapper.setIssueTypeId(eventHandler.getIssueTypeId());
		eventHandlerWrapper.setEventPattern(eventHandler.getEventPattern().name());
		eventHandlerWrapper.setEventTypeId(eventHandler.getEventTypeId());
		eventHandlerWrapper.setActivityPattern(eventHandler.getActivityPattern().name());
		eventHandlerWrapper.setData(eventHandler.getData());
		eventHandlerWrapper.setModus(eventHandler.getModus());
		eventHandlerWrapper.setCustomerRef(eventHandler.getCustomerRef());
		return eventHandlerWrapper;
	}
	
	private SolAccountWrapper getWrappedAccount(SolAccount account) {
		SolAccountWrapper accountWrapper = new SolAccountWrapper();
		accountWrapper.setAccountId(account.getAccountId());
		accountWrapper.setUserKey(account.getUserKey());
		accountWrapper.setDescription(account.getDescription());
		accountWrapper.setStatus(account.getStatus().name());
		accountWrapper.setHostname(account.getHostname());
		accountWrapper.setPort(account.getPort());
		accountWrapper.setContextPath(account.getContextPath());
		accountWrapper.setUsername(account.getUsername());
		// The password is exported as Base64 of its UTF-8 bytes, and a blank password becomes the
		// empty string. Example: "abc" is written as "YWJj", and writeAccountWrapperToDB decodes
		// it back.
		String password = account.getPassword();
		String encodedPassword = "";
		if(StringUtils.isNotBlank(password)) {
			try {
				encodedPassword = Base64.getEncoder().encodeToString(password.getBytes("UTF-8"));
			} catch(UnsupportedEncodingException e) { 
				//Should never happen, but keep compiler quiet
			}
		}
		accountWrapper.setPassword(encodedPassword);
		accountWrapper.setGatewayUrl(account.getGatewayUrl());
		// The token is copied as is; on import it is written by a separate updateToken call.
		accountWrapper.setToken(account.getToken());
		accountWrapper.setHeaderParams(account.getHeaderParams());
		accountWrapper.setTestPath(account.getTestPath());
		return accountWrapper;
	}
	
	private SolOperationSchemeWrapper getWrappedOperationScheme(SolMapping solMapping) {
		SolOperationSchemeWrapper operationSchemeWrapper = new SolOperationSchemeWrapper();
		// The database id is exported only as a key for references inside the file. On import a
		// new record is created, and this id is mapped to the new one.
		operationSchemeWrapper.setId(solMapping.getID());
		operationSchemeWrapper.setName(solMapping.getName());
		operationSchemeWrapper.setDescription(solMapping.getDescription());
		operationSchemeWrapper.setOperationType(solMapping.getOperationType().name());
		return operationSchemeWrapper;
	}
	
	private SolEventMappingWrapper getWrappedEventMapping(SolEventMapping solEventMapping) {
		SolEventMappingWrapper eventMappingWrapper = new SolEventMappingWrapper();
		eventMappingWrapper.setAccountId(solEventMapping.getAccountId());
		eventMappingWrapper.setEvent(solEventMapping.getEvent());
		eventMappingWrapper.setOperationPattern(solEventMapping.getOperationPattern().name());
		eventMappingWrapper.setModus(solEventMapping.getModus());
		// The event mapping refers to its scheme only by id, which matches the id exported in
		// getWrappedOperationScheme.
		eventMappingWrapper.setSolMappingId(solEventMapping.getSolMapping().getID());
		return eventMappingWrapper;
	}
	
	private SolMappingEntryWrapper getWrappedMappingEntry(SolMappingEntry solMappingEntry) {
		SolMappingEntryWrapper mappingEntryWrapper = new SolMappingEntryWrapper();
		mappingEntryWrapper.setId(solMappingEntry.getID());
		String localId = solMappingEntry.getLocalId();
		// Only ids with the customfield_ prefix are looked up. For a field that is found, its
		// display name and the class name of its field type are exported so the import can find a
		// matching field where ids differ. Other local ids, and custom fields that do not exist,
		// leave name and type unset.
		if(StringUtils.isNotBlank(localId) && StringUtils.startsWith(localId, "customfield_")) {
			CustomField customfield = customFieldManager.getCustomFieldObject(localId);
			if(customfield != null) {
				mappingEntryWrapper.setLocalName(customfield.getName());
				mappingEntryWrapper.setLocalType(customfield.getCustomFieldType().getClass().getName());						
			}
		}
		mappingEntryWrapper.setLocalId(localId);
		mappingEntryWrapper.setInterfaceId(solMappingEntry.getInterfaceId());
		mappingEntryWrapper.setSolMappingType(solMappingEntry.getSolMappingType().name());
		mappingEntryWrapper.setConverter(solMappingEntry.getConverter());
		mappingEntryWrapper.setInfo(solMappingEntry.getInfo());
		mappingEntryWrapper.setSolMappingId(solMappingEntry.getSolMapping().getID());
		return mappingEntryWrapper;
	}

	private SolValueMappingWrapper getWrappedValueMapping(SolValueMapping solValueMapping) {
		SolValueMappingWrapper valueMappingWrapper = new SolValueMappingWrapper();
		valueMappingWrapper.setApplication(solValueMapping.getApplication().name());
		valueMappingWrapper.setField(solValueMapping.getField());
		valueMappingWrapper.setSourceValue(solValueMapping.getSourceValue());
		valueMappingWrapper.setTargetValue(solValueMapping.getTargetValue());
		// getSolMappingEntry is non-null here because cleanUpOperationDB deleted value mappings
		// without an entry beforehand.
		valueMappingWrapper.setSolMappingEntryId(solValueMapping.getSolMappingEntry().getID());
		return valueMappingWrapper;
	}

	private SolPanelTabWrapper getWrappedPanelTab(SolPanelTab solPanelTab) {
		SolPanelTabWrapper panelTabWrapper = new SolPanelTabWrapper();
		panelTabWrapper.setAccountId(solPanelTab.getAccountId());
		panelTabWrapper.setProjectKey(solPanelTab.getProjectKey());
		panelTabWrapper.setIssueTypeId(solPanelTab.getIssueTypeId());
		panelTabWrapper.setTabName(solPanelTab.getTabName());
		panelTabWrapper.setWeight(solPanelTab.getWeight());
		panelTabWrapper.setCallType(solPanelTab.getCallType().name());
		panelTabWrapper.setPath(solPanelTab.getPath());
		String extendedConfig = solPanelTab.getExtendedConfig();
		// The extended config is stored as JSON text and exported as a map, so it appears in the
		// file as a nested JSON object instead of an escaped string. Blank text becomes null. Text
		// that is not a JSON object makes the JSONObject constructor throw JSONException, which
		// ends the export.
		if(StringUtils.isNotBlank(extendedConfig)) {
			JSONObject jsonObject = new JSONObject(extendedConfig);
			panelTabWrapper.setExtendedConfig(jsonObject.toMap());
		} else {
			panelTabWrapper.setExtendedConfig(null);
		}
		return panelTabWrapper;
	}


	//set data to DB based on imported configuration
	public void importConfiguration(SolConfiguration configuration, 
			Boolean deleteAllAccounts, Boolean addNewAccounts, Boolean updateExistingAccounts, 
			Boolean deleteAllEventHandlers, Boolean addNewEventHandlers, Boolean updateExistingEventHandlers,
			Boolean importOperationData, Boolean importPanelData,
			ActionLog actionLog) {
		// All deletions happen before any import, so a deleted group is rebuilt entirely from the
		// file. The Boolean flags are unboxed in the conditions, so each must be non-null.
		actionLog.log("DELETIONS");
		actionLog.shiftRight();
		// Event handlers are also deleted whenever accounts are deleted. Handlers are looked up by
		// account id, so deleting accounts alone would leave handlers for account ids that no
		// longer exist.
		if(deleteAllAccounts || deleteAllEventHandlers) {
			entityService.getEventHandlerDao().deleteAll();
			actionLog.log("Deleted all eventhandlers");
		}
		else {
			actionLog.log("Deleted eventhandlers: none");
		}
		if(deleteAllAccounts) {
			entityService.getAccountDao().deleteAll();
			actionLog.log("Deleted all accounts");
		}
		else {
			actionLog.log("Deleted accounts: none");
		}
		// Operation data is deleted only when it is about to be imported. It is then replaced as a
		// whole and never merged, because every imported record is created new with a fresh id.
		if(importOperationData) {
			entityService.getMappingDao().deleteAll();
			actionLog.log("Deleted operation data: all (Operation Schemes, Event Mappings, Mapping Entries, Value Mappings)");
		} 
		else {
			actionLog.log("Deleted operation data: none");
		}
		// Panel tabs follow the same rule: they are cleared only when the file's tabs will be
		// imported.
		if(importPanelData) {
			entityService.getPanelTabDao().deleteAll();
			actionLog.log("Deleted panel data: all (Operation Schemes, Event Mappings, Mapping Entries, Value Mappings)");
		} 
		else {
			actionLog.log("Deleted panel data: none");
		}
		// Accounts are imported before event handlers and operation data, because both of those
		// look up each record's account with findByAccountId and skip records whose account is
		// missing.
		handleAccountImports(configuration, addNewAccounts, updateExistingAccounts, actionLog);
		handleEventHandlerImports(configuration, addNewEventHandlers, updateExistingEventHandlers, actionLog);
		handleOperationDataImport(configuration, importOperationData, actionLog);
		handlePanelDataImport(configuration, importPanelData, actionLog);
	}
	
	private void handlePanelDataImport(SolConfiguration configuration, 
			Boolean importPanelData, ActionLog actionLog) {
		
		// Each section shifts the log left to undo the indentation of the previous section, then
		// shifts right for its own entries. The first shiftRight in importConfiguration balances
		// the first shiftLeft.
		actionLog.shiftLeft();
		actionLog.log("PANEL DATA");
		actionLog.shiftRight();
		
		// A file without a panelTabs array is reported and the section ends.
		if(configuration.getPanelTabs() == null) {
			actionLog.log("No panel data in file");
			return;
		}		
		// Every tab in the file is added without being matched against existing tabs, since those
		// were deleted beforehand when this flag is set.
		if(importPanelData) {
			for(SolPanelTabWrapper panelTabWrapper : configuration.getPanelTabs()) {
				writePanelTabWrapperToDB(panelTabWrapper);
				actionLog.log("Added panel tab: " + panelTabWrapper.toString());
			}
		} 
		else {
			actionLog.log("Ignored all panel tabs");
		}
	}

	private void handleOperationDataImport(SolConfiguration configuration,
			Boolean importOperationData, ActionLog actionLog) {
		actionLog.shiftLeft();
		actionLog.log("OPERATION SCHEME DATA");
		actionLog.shiftRight();

		if(configuration.getOperationSchemes() == null) {
			actionLog.log("No operation scheme data in file");
			return;
		}
		if(importOperationData) {
			// These maps translate ids from the file to the ids the database gives the new
			// records. Example: a scheme exported with id 7 and created as 12 stores 7→12, so an
			// event mapping or mapping entry with solMappingId 7 is linked to scheme 12.
			Map<Integer, Integer> operationSchemeIdMap = new HashMap<Integer, Integer>();
			Map<Integer, Integer> mappingEntryIdMap = new HashMap<Integer, Integer>();
			
			// Schemes are written first, and mapping entries before value mappings, because the
			// later loops can only find their parents through the maps filled by the earlier
			// loops.
			for(SolOperationSchemeWrapper operationSchemeWrapper : configuration.getOperationSchemes()) {
				writeOperationSchemeWrapperToDB(operationSchemeWrapper, operationSchemeIdMap);
				actionLog.log("Added operation scheme: " + operationSchemeWrapper.getName());
			}	
			for(SolEventMappingWrapper eventMappingWrapper : configuration.getEventMappings()) {
				// An event mapping without an account id, or whose account is still absent after
				// the account import, is logged and skipped.
				if(StringUtils.isNotBlank(eventMappingWrapper.getAccountId())) {
					SolAccount solAccount = entityService.getAccountDao()
							.findByAccountId(eventMappingWrapper.getAccountId());
					if(solAccount != null) {
						writeEventMappingWrapperToDB(eventMappingWrapper, operationSchemeIdMap);
					}
					else {
						actionLog.log("Ignored event mapping (unknown account): " + eventMappingWrapper.toString());
					}
				}
				else {
					actionLog.log("Ignored event mapping (account not set): " + eventMappingWrapper.toString());
				}
			}
			// Each entry's new id is recorded in mappingEntryIdMap, which the value mapping loop
			// below depends on.
			for(SolMappingEntryWrapper mappingEntryWrapper : configuration.getMappingEntries()) {
				writeMappingEntryWrapperToDB(mappingEntryWrapper, operationSchemeIdMap, mappingEntryIdMap);
				actionLog.log("Added mapping entry: " + mappingEntryWrapper.toString());
			}
			for(SolValueMappingWrapper valueMappingWrapper : configuration.getValueMappings()) {
				writeValueMappingWrapperToDB(valueMappingWrapper, mappingEntryIdMap);
				actionLog.log("Added value mapping: " + valueMappingWrapper.toString());
			}
		}
		else {
			actionLog.log("Ignored all operation data");
		}
	}

	private void handleEventHandlerImports(SolConfiguration configuration,
			Boolean addNewEventHandlers, Boolean updateExistingEventHandlers,
			ActionLog actionLog) {
		actionLog.shiftLeft();
		actionLog.log("EVENTHANDLERS");
		actionLog.shiftRight();
		// A file without a handler array is reported and the section ends.
		if(configuration.getHandler() == null) {
			actionLog.log("No eventhandlers in file");
			return;
		}
		for(SolEventHandlerWrapper eventHandlerWrapper : configuration.getHandler()) {
			// A handler needs both an account id and a customer reference, because that pair
			// identifies an existing handler. Records missing either one, or whose account does
			// not exist, are skipped without a log entry.
			if(StringUtils.isNotBlank(eventHandlerWrapper.getAccountId()) 
					&& StringUtils.isNotBlank(eventHandlerWrapper.getCustomerRef())) {
				SolAccount solAccount = entityService.getAccountDao()
						.findByAccountId(eventHandlerWrapper.getAccountId());
				if(solAccount != null) {
					SolEventHandler solEventHandler = entityService.getEventHandlerDao()
							.findByAccountAndRef(eventHandlerWrapper.getAccountId(), eventHandlerWrapper.getCustomerRef());
					// A new handler is added only when addNewEventHandlers is set, and nothing is
					// logged when it is not. An existing handler is overwritten only with
					// updateExistingEventHandlers. Both cases use the same createOrUpdate write.
					if(solEventHandler == null) {
						if(addNewEventHandlers) {
							writeEventHandlerWrapperToDB(eventHandlerWrapper);
							actionLog.log("Added eventhandler: " 
									+ eventHandlerWrapper.getAccountId() + " - " + eventHandlerWrapper.getCustomerRef());
						}
					}
					else {
						if(updateExistingEventHandlers) {
							writeEventHandlerWrapperToDB(eventHandlerWrapper);
							actionLog.log("Updated eventhandler: " 
									+ eventHandlerWrapper.getAccountId() + " - " + eventHandlerWrapper.getCustomerRef());
						}
						else {
							actionLog.log("Ignored eventhandler: " 
									+ eventHandlerWrapper.getAccountId() + " - " + eventHandlerWrapper.getCustomerRef());
						}
					}
				}
			}
		}
	}

	private void handleAccountImports(SolConfiguration configuration,
			Boolean addNewAccounts, Boolean updateExistingAccounts, ActionLog actionLog) {
		actionLog.shiftLeft();
		actionLog.log("ACCOUNTS");
		actionLog.shiftRight();
		// A file without an accounts array is reported and the section ends.
		if(configuration.getAccounts() == null) {
			actionLog.log("No accounts in file");
			return;
		}
		for(SolAccountWrapper accountWrapper : configuration.getAccounts()) {
			// Accounts with a blank id are skipped silently. For the others, the add and update
			// flags decide in the same way as for event handlers, and a new account with
			// addNewAccounts unset is not logged.
			if(StringUtils.isNotBlank(accountWrapper.getAccountId())) {
				SolAccount solAccount = entityService.getAccountDao().findByAccountId(accountWrapper.getAccountId());
				if(solAccount == null) {
					if(addNewAccounts) {
						writeAccountWrapperToDB(accountWrapper);
						actionLog.log("Added account: " + accountWrapper.getAccountId());
					}
				}
				else {
					if(updateExistingAccounts) {
						writeAccountWrapperToDB(accountWrapper);
						actionLog.log("Updated account: " + accountWrapper.getAccountId());
					}
					else {
						actionLog.log("Ignored account: " + accountWrapper.getAccountId());
					}
				}
			}
		}
	}

	private void writeAccountWrapperToDB(SolAccountWrapper accountWrapper) {
		// An unknown or null status name makes valueOf throw before anything is written. Because
		// this is outside any try block, the exception ends the whole import.
		SolAccountStatus status = SolAccountStatus.valueOf(accountWrapper.getStatus());
		String decodedPassword = "";
		// This reverses the Base64 encoding done on export, so "YWJj" becomes "abc". A blank value
		// is passed on as the empty string.
		if(StringUtils.isNotBlank(accountWrapper.getPassword())) {
			try {
				decodedPassword = new String(Base64.getDecoder().decode(accountWrapper.getPassword()), "UTF-8"); 
			} catch(UnsupportedEncodingException e) {
				//Should never happen, but keep compiler quiet
			} 
		}
		entityService.getAccountDao().createOrUpdate(accountWrapper.getAccountId(), accountWrapper.getUserKey(),
				accountWrapper.getDescription(), status,
				accountWrapper.getHostname(), accountWrapper.getPort(), accountWrapper.getContextPath(),
				accountWrapper.getUsername(), decodedPassword, 
				accountWrapper.getGatewayUrl(), accountWrapper.getHeaderParams(), accountWrapper.getTestPath());
		// The token is written in a second call because createOrUpdate takes no token parameter.
		entityService.getAccountDao().updateToken(accountWrapper.getAccountId(), accountWrapper.getToken());
	}

	private void writeEventHandlerWrapperToDB(SolEventHandlerWrapper eventHandlerWrapper) {
		// As with the account status, an unknown pattern name throws here outside the try block
		// and ends the import.
		SolEventPattern eventPattern = SolEventPattern.valueOf(eventHandlerWrapper.getEventPattern());
		SolActivityPattern activityPattern = SolActivityPattern.valueOf(eventHandlerWrapper.getActivityPattern());
		try {
			entityService.getEventHandlerDao().createOrUpdate(
					eventHandlerWrapper.getAccountId(), eventHandlerWrapper.getProjectKey(), eventHandlerWrapper.getIssueTypeId(),
					eventPattern, eventHandlerWrapper.getEventTypeId(),
					activityPattern, eventHandlerWrapper.getCustomerRef(), 
					eventHandlerWrapper.getModus(), eventHandlerWrapper.getData());			
		} catch(SolException e) {
			// A SolException from the DAO is only logged, so the remaining handlers are still
			// written, and the caller still logs the record as added or updated.
			LOG.error("[TWXC]Could not persist eventHandlerWrapper: " + eventHandlerWrapper);			
		}
	}

	private void writeOperationSchemeWrapperToDB(SolOperationSchemeWrapper operationSchemeWrapper, Map<Integer,Integer> operationSchemeIdMap) {
		Integer oldId = operationSchemeWrapper.getId();
		SolOperationPattern operationType = SolOperationPattern.valueOf(operationSchemeWrapper.getOperationType());
		try {
			// No existing id is passed. The id of the entity that is returned is what the file's
			// id gets mapped to.
			SolMapping operationScheme = entityService.getMappingDao().createOrEditMapping(null,
					operationSchemeWrapper.getName(), operationSchemeWrapper.getDescription(), operationType);
			// If creation throws, no map entry is added, so children that refer to this file id
			// later get null from the map.
			operationSchemeIdMap.put(oldId, operationScheme.getID());
		} catch(Exception e) {
			//catch all to make sure the following entries are written as good as possible
			LOG.error("[TWXC]Could not persist operationSchemeWrapper: " + operationSchemeWrapper, e);			
		}
	}

	private void writeEventMappingWrapperToDB(SolEventMappingWrapper eventMappingWrapper, Map<Integer, Integer> operationSchemeIdMap) {
		// A scheme id missing from the map yields null here, and that null is passed on to
		// findSolMappingById.
		Integer operationSchemeId = operationSchemeIdMap.get(eventMappingWrapper.getSolMappingId());
		SolMapping solMapping = entityService.getMappingDao().findSolMappingById(operationSchemeId);
		SolOperationPattern operation = SolOperationPattern.valueOf(eventMappingWrapper.getOperationPattern());
		try {
			entityService.getMappingDao().createOrEditSolEventMapping(null, eventMappingWrapper.getAccountId(), 
					eventMappingWrapper.getEvent(), operation, eventMappingWrapper.getModus(), solMapping);			
		} catch(Exception e) {
			//catch all to make sure the following entries are written as good as possible
			LOG.error("[TWXC]Could not persist eventMappingWrapper: " + eventMappingWrapper, e);			
		}
	}

	private void writeMappingEntryWrapperToDB(SolMappingEntryWrapper mappingEntryWrapper, Map<Integer, Integer> operationSchemeIdMap, 
			Map<Integer, Integer> mappingEntryIdMap) {
		// As for event mappings, a scheme that failed to import leaves this id null.
		Integer solMappingId = operationSchemeIdMap.get(mappingEntryWrapper.getSolMappingId());
		SolMappingType mappingType = SolMappingType.valueOf(mappingEntryWrapper.getSolMappingType());
		String localId = mappingEntryWrapper.getLocalId();
		String localName = mappingEntryWrapper.getLocalName();
		String localType = mappingEntryWrapper.getLocalType();			
		if(StringUtils.isNotBlank(localId) && StringUtils.startsWith(localId, "customfield_")) {
			//Check if custom field id and name matches. If not, try to find a field with 
			//the same name and type and if this is not possible, generate a persist-able id
			CustomField customfield = customFieldManager.getCustomFieldObject(localId);
			// The file's custom field id is kept only when a field with that id exists here with
			// the same name and the same field type class; otherwise the id is replaced.
			if(customfield == null || !StringUtils.equals(localName, customfield.getName()) 
					|| !StringUtils.equals(localType,customfield.getCustomFieldType().getClass().getName())) {
				// The fallback first marks the id as unknown, then scans the fields with the
				// exported name and takes the id of any whose type class matches; because the loop
				// does not stop, the last match wins. Example: if customfield_10100 named Region
				// is missing here, localId becomes "unknown: Region(id:customfield_10100)", unless
				// a field named Region with the same type exists, whose id is then used.
				localId = "unknown: " + localName + "(id:" + localId + ")";
				Collection<CustomField> searchedCustomfields = customFieldManager.getCustomFieldObjectsByName(localName);
				for(CustomField searchedCustomfield : searchedCustomfields) {
					if(StringUtils.equals(localType,searchedCustomfield.getCustomFieldType().getClass().getName())) {
						localId = searchedCustomfield.getId();
					}							
				}
			}
		}
		try {
			SolMappingEntry mappingEntry = 
					entityService.getMappingDao().createOrEditMappingEntry(null, solMappingId, 
							mappingEntryWrapper.getInterfaceId(), localId, mappingType, mappingEntryWrapper.getInfo(),
							mappingEntryWrapper.getConverter());
			// The entry is keyed by its file id, which the value mappings reference through
			// solMappingEntryId.
			mappingEntryIdMap.put(mappingEntryWrapper.getId(), mappingEntry.getID());
		} catch(Exception e) {
			//catch all to make sure the following entries are written as good as possible
			LOG.error("[TWXC]Could not persist mappingEntryWrapper: " + mappingEntryWrapper, e);			
		}
	}

	private void writeValueMappingWrapperToDB(SolValueMappingWrapper valueMappingWrapper, Map<Integer, Integer> mappingEntryIdMap) {
		// The file's entry id is translated to the new entry id; an entry that failed to import
		// gives null here.
		Integer solMappingEntryId = mappingEntryIdMap.get(valueMappingWrapper.getSolMappingEntryId());				
		SolApplicationType application = SolApplicationType.valueOf(valueMappingWrapper.getApplication());
		try {
			entityService.getMappingDao().createOrEditValueMapping(null, solMappingEntryId, 
					application, valueMappingWrapper.getField(), valueMappingWrapper.getSourceValue(),
					valueMappingWrapper.getTargetValue());
		} catch(Exception e) {
			//catch all to make sure the following entries are written as good as possible
			LOG.error("[TWXC]Could not persist valueMappingWrapper: " + valueMappingWrapper, e);			
		}
	}

	private void writePanelTabWrapperToDB(SolPanelTabWrapper panelTabWrapper) {
		SolCallType callType = SolCallType.valueOf(panelTabWrapper.getCallType());
		// This is the reverse of getWrappedPanelTab: the map is stored as JSON text indented by
		// four spaces, and a null map stays null.
		Map<String, Object> extendedConfig = panelTabWrapper.getExtendedConfig();
		String extendedConfigAsString = null;
		if(extendedConfig != null) {
			JSONObject jsonObject = new JSONObject(extendedConfig);
			extendedConfigAsString = jsonObject.toString(4);
		}
		
		try {
			entityService.getPanelTabDao().createOrUpdate(
				panelTabWrapper.getAccountId(), panelTabWrapper.getProjectKey(),
				panelTabWrapper.getIssueTypeId(), panelTabWrapper.getTabName(), 
				panelTabWrapper.getWeight(), callType, panelTabWrapper.getPath(), 
				extendedConfigAsString);			
		} catch(Exception e) {
			// The failure is logged and the remaining tabs are still written, while the caller
			// still logs the tab as added.
			LOG.error("[TWXC]Could not persist panelTabWrapper: " + panelTabWrapper);			
		}
	}
	
	/**
	 * Deletes value mappings whose mapping entry no longer exists. It runs at the start of every
	 * export, so exporting can also change the database.
	 */
	private void cleanUpOperationDB() {
		List<SolValueMapping> valueMappings = entityService.getMappingDao().getAllSolValueMappings();
		// The list is read before any deletion, and the export reads value mappings again
		// afterwards, so deleted ones are not exported.
		for(SolValueMapping valueMapping : valueMappings) {
			if(valueMapping.getSolMappingEntry() == null) {
				LOG.info("[TWXC]Deleting unrelated valueMapping: " + valueMapping);
				entityService.getMappingDao().deleteValueMapping(valueMapping.getID());
			}
		}
	}
}
