/*
 * Copies settings from a legacy properties file in the Jira home directory into the newer
 * configuration store, as a SAL plugin upgrade task with build number 2. doUpgrade calls
 * migrateFromPropertiesFile, which loads conf/otrsintegration.properties and, only when that
 * yields entries, runs four steps in order: general settings, default field values, event lists
 * and field mappings. Each step reads raw strings through getProperty or its list and boolean
 * variants and writes the results to the injected OldConfigurationManager. Project keys, user
 * names, event type names and custom field names are turned into Jira IDs or keys, and entries
 * that cannot be resolved are dropped. Exceptions from the migration are logged and swallowed, and
 * doUpgrade returns an empty message list on both paths.
 */
package de.galmelin.jira.plugins.otrs.settings.upgradetasks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.galmelin.jira.plugins.otrs.settings.OldConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.FieldUtils;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class UpgradeTaskV2 implements PluginUpgradeTask {

	private static final Logger LOG = Logger.getLogger(UpgradeTaskV2.class);

	/**
	 * Relative to the Jira home directory; loadProperties prefixes the home path, so on a Unix
	 * host it reads <home>/conf/otrsintegration.properties.
	 */
	private static final String PROPERTIES_FILENAME = "conf" + File.separator
			+ "otrsintegration.properties";

	/**
	 * Separates both the entries of list properties and the two halves of a mapping value.
	 */
	private static final String PROPERTIES_SEPARATOR = ",";

	// general settings
	private static final String OTRSURL = "OTRSURL";
	/**
	 * Keys of the legacy file. Values are used as plain strings, as booleans via
	 * Boolean.parseBoolean, or as comma lists via getPropertyAsList.
	 */
	private static final String OTRSURL_FORLINK = "OTRSURL_FORLINK";
	private static final String OTRS_REST_WEBSERVICE = "OTRS_REST_WEBSERVICE";
	private static final String OTRSKEY = "OTRSKEY";
	private static final String JIRAKEY = "JIRAKEY";
	private static final String CUSTOMFIELD_OTRS_QUEUE = "CUSTOMFIELD_OTRS_QUEUE";
	private static final String CUSTOMFIELD_OTRS_CUSTOMER = "CUSTOMFIELD_OTRS_CUSTOMER";
	private static final String CREATE_OTRS_TICKET_ACTION_IS_ACTIVE = "CREATE_OTRS_TICKET_ACTION_IS_ACTIVE";
	private static final String CREATE_OTRS_TICKET_ACTION_IS_READONLY = "CREATE_OTRS_TICKET_ACTION_IS_READONLY";
	private static final String OTRS_COMMENTED_EVENT = "OTRS_COMMENTED_EVENT";
	private static final String OTRS_RESOLVED_EVENT = "OTRS_RESOLVED_EVENT";
	private static final String OTRS_CLOSED_EVENT = "OTRS_CLOSED_EVENT";
	private static final String OTRS_USE_STD_EVENTS = "OTRS_USE_STD_EVENTS";
	private static final String JIRA_PROJECT_FILTER = "JIRA_PROJECT_FILTER";
	private static final String JIRA_SPECIAL_USER = "JIRA_SPECIAL_USER";
	private static final String OTRS_SOAP_USERLOGIN = "OTRS_SOAP_USERLOGIN";
	private static final String OTRS_SOAP_PASSWORD = "OTRS_SOAP_PASSWORD";
	private static final String OTRS_SOAP_FROM = "OTRS_SOAP_FROM";
	private static final String JIRA_COMMENTS_ARE_TRANSFERED_TO_OTRS = "JIRA_COMMENTS_ARE_TRANSFERED_TO_OTRS";
	private static final String OTRS_COMMENT_WITH_TIME_UNIT = "OTRS_COMMENT_WITH_TIME_UNIT";
	private static final String OTRS_COMMENT_WITH_TIME_UNIT_REQUIRED = "OTRS_COMMENT_WITH_TIME_UNIT_REQUIRED";
	private static final String OTRS_DEFAULT_CUSTOMER = "OTRS_DEFAULT_CUSTOMER";
	private static final String OTRS_DEFAULT_QUEUE = "OTRS_DEFAULT_QUEUE";
	private static final String OTRS_DEFAULT_STATE = "OTRS_DEFAULT_STATE";
	private static final String OTRS_DEFAULT_PRIORITYID = "OTRS_DEFAULT_PRIORITYID";
	private static final String OTRS_DEFAULT_TIME_UNIT = "OTRS_DEFAULT_TIME_UNIT";
	private static final String OTRS_SUBJECT_PREFIX = "OTRS_SUBJECT_PREFIX";
	
	// mappings
	private static final String MAPPINGS = "MAPPINGS";
	/**
	 * MAPPINGS, DATE_TIME_MAPPINGS and DATE_MAPPINGS each hold a comma list of mapping IDs. Each
	 * ID points to a further key MAPPING_<id> whose value is "jiraField,otrsField".
	 */
	private static final String DATE_TIME_MAPPINGS = "DATE_TIME_MAPPINGS";
	private static final String DATE_MAPPINGS = "DATE_MAPPINGS";
	private static final String MAPPING_PREFIX = "MAPPING_";
	/**
	 * On the Jira side, cust_ and std_ are accepted; on the OTRS side, dyn_ and std_ are accepted.
	 * Prefix checks are case-sensitive.
	 */
	private static final String CUSTOMFIELD_PREFIX = "cust_";
	private static final String DYNAMICFIELD_PREFIX = "dyn_";
	private static final String STANDARD_FIELD_PREFIX = "std_";
	

	/**
	 * Destination of every migrated value; all four migrate steps write into it.
	 */
	final OldConfigurationManager manager;

	public UpgradeTaskV2(OldConfigurationManager configurationManager) {
		this.manager = configurationManager;
	}

	@Override
	public int getBuildNumber() {
		// SAL orders and selects upgrade tasks by this number, so it must stay above any earlier
		// task's number for this plugin.
		return 2;
	}

	@Override
	public String getShortDescription() {
		return "Reads the old otrsintegration.properties file and initialize the new settings.";
	}

	@Override
	public Collection<Message> doUpgrade() throws Exception {
		// A failure stops the remaining steps, but values already written to the manager stay
		// written.
		try {
			LOG.info("Performing UpgradeTaskV2");
			migrateFromPropertiesFile();
		} catch (Exception e) {
			// ignore it
			LOG.warn("Unexpected error while migrating plugin settings.", e);
		}
		return Collections.emptyList();
	}

	@Override
	public String getPluginKey() {
		// Must equal the plugin key, or SAL will not attach this task to the plugin.
		return "de.galmelin.jira.plugins.otrs_integration";
	}

	public void migrateFromPropertiesFile() {
		LOG.debug("[migrateFromPropertiesFile] reading properties file: " + PROPERTIES_FILENAME);
		Properties properties = loadProperties(PROPERTIES_FILENAME);
		// Empty when the home path is blank or the file cannot be read. In that case nothing is
		// written and the existing settings are left as they are.
		if (!properties.isEmpty()) {
			migrateGeneralSettings(properties);
			migrateDefaultValueSettings(properties);
			migrateEventSettings(properties);
			migrateMappingSettings(properties);
		}
		LOG.debug("[migrateFromPropertiesFile] done");
	}

	/**
	 * Plain string settings are handed to the manager as read, which is null when a key is absent.
	 * Custom field references are resolved by name or ID, and their setters are skipped when no
	 * field is found.
	 */
	private void migrateGeneralSettings(Properties properties) {

		String otrsUrl = getProperty(properties, OTRSURL);
		manager.setOtrsUrl(otrsUrl);

		String otrsURLForLink = getProperty(properties, OTRSURL_FORLINK);
		manager.setOtrsUrlForLink(otrsURLForLink);

		String otrsRestWebService = getProperty(properties, OTRS_REST_WEBSERVICE);
		manager.setOtrsRestWebService(otrsRestWebService);

		String otrsKey = getProperty(properties, OTRSKEY);
		// When the name resolves to no field, the setter is not called at all. No null is written.
		CustomField otrsKeyField = FieldUtils.getCustomFieldByNameOrId(otrsKey);
		if (otrsKeyField != null) {
			manager.setCustomFieldWithOtrsTicketId(otrsKeyField.getId());
		}

		String jiraKey = getProperty(properties, JIRAKEY);
		// Stored as written, with no lookup against Jira.
		manager.setDynamicFieldWithJiraKey(jiraKey);
		
		String customfieldOtrsQueue = getProperty(properties, CUSTOMFIELD_OTRS_QUEUE);
		CustomField otrsQueueField = FieldUtils.getCustomFieldByNameOrId(customfieldOtrsQueue);
		if (otrsQueueField != null) {
			manager.setCustomFieldWithOtrsQueue(otrsQueueField.getId());
		}
		
		String customfieldOtrsCustomer = getProperty(properties, CUSTOMFIELD_OTRS_CUSTOMER);
		CustomField otrsCustomerField = FieldUtils.getCustomFieldByNameOrId(customfieldOtrsCustomer);
		if (otrsCustomerField != null) {
			manager.setCustomFieldWithOtrsCustomer(otrsCustomerField.getId());
		}
		
		// Only "true" in any letter case gives true. An absent key or any other text gives false.
		boolean createOtrsTicketActionIsAcivated = getPropertyAsBoolean(properties,
				CREATE_OTRS_TICKET_ACTION_IS_ACTIVE);
		manager.setCreateOtrsTicketActionAcivated(createOtrsTicketActionIsAcivated);

		boolean createOtrsTicketActionIsReadOnly = getPropertyAsBoolean(properties,
				CREATE_OTRS_TICKET_ACTION_IS_READONLY);
		manager.setCreateOtrsTicketActionReadOnly(createOtrsTicketActionIsReadOnly);
		
		// Keys become numeric project IDs as strings. For example, "ABC, XYZ" where only ABC
		// exists with ID 10000 gives ["10000"]. Unknown keys are dropped silently.
		List<String> jiraProjectFilter = getPropertyAsList(properties,
				JIRA_PROJECT_FILTER);
		
		List<String> projectIds = new ArrayList<String>();
		
		ProjectManager projectManager = getProjectManager();
		for(String projectKey : jiraProjectFilter) {
			Project project = projectManager.getProjectObjByKey(projectKey);
			if(project != null) {
				projectIds.add(project.getId().toString());
			}
		}
		
		// Called even when the filter is absent, in which case an empty list is passed.
		manager.setJiraProjectFilter(projectIds);		
		
		// User names are converted to user keys, which is what the manager stores. Names with no
		// matching user are dropped.
		List<String> jiraSpecialUser = getPropertyAsList(properties,
				JIRA_SPECIAL_USER);
		
		List<String> userKeys = new ArrayList<String>();
		
		UserManager userManager = getUserManager();
		for(String userName : jiraSpecialUser) {
			ApplicationUser user = userManager.getUserByName(userName);
			if(user != null) {
				userKeys.add(user.getKey());
			}
		}
		
		manager.setJiraSpecialUsers(userKeys);

		String otrsUserLogin = getProperty(properties, OTRS_SOAP_USERLOGIN);
		manager.setOtrsUserLogin(otrsUserLogin);

		String otrsPassword = getProperty(properties, OTRS_SOAP_PASSWORD);
		// Passed on as read; only the debug log in getProperty masks it.
		manager.setOtrsPassword(otrsPassword);
		
		boolean otrsCommentWithTimeUnits = getPropertyAsBoolean(properties, OTRS_COMMENT_WITH_TIME_UNIT);
		manager.setOtrsCommentWithTimeUnit(otrsCommentWithTimeUnits);
		
		boolean otrsCommentWithTimeUnitRequired = getPropertyAsBoolean(properties, OTRS_COMMENT_WITH_TIME_UNIT_REQUIRED);
		manager.setOtrsCommentWithTimeUnitRequired(otrsCommentWithTimeUnitRequired);
		
		String otrsSubjectPrefix = getProperty(properties, OTRS_SUBJECT_PREFIX);
		manager.setOtrsSubjectPrefix(otrsSubjectPrefix);
		
	}
	
	/**
	 * Adds an entry only for non-blank values and trims each value first. Absent keys leave no
	 * default behind. Article fields and ticket fields are kept apart by FieldType.
	 */
	private void migrateDefaultValueSettings(Properties properties) {

		String otrsFrom = getProperty(properties, OTRS_SOAP_FROM);
		if (StringUtils.isNotBlank(otrsFrom)) {
			manager.addDefaultFieldValue(FieldType.OTRS_ARTICLE, OTRSJson.Article.FROM.getFieldName(), otrsFrom.trim());
		}

		String defaultTimeUnit = getProperty(properties, OTRS_DEFAULT_TIME_UNIT);
		if (StringUtils.isNotBlank(defaultTimeUnit)) {
			manager.addDefaultFieldValue(FieldType.OTRS_ARTICLE, OTRSJson.Article.TIME_UNIT.getFieldName(),
					defaultTimeUnit.trim());
		}

		
		String otrsDefaultCustomer = getProperty(properties, OTRS_DEFAULT_CUSTOMER);
		if (StringUtils.isNotBlank(otrsDefaultCustomer)) {
			manager.addDefaultFieldValue(FieldType.OTRS_TICKET, OTRSJson.Ticket.CUSTOMERUSER.getFieldName(),
					otrsDefaultCustomer.trim());
		}
		
		String otrsDefaultQueue = getProperty(properties, OTRS_DEFAULT_QUEUE);
		if (StringUtils.isNotBlank(otrsDefaultQueue)) {
			manager.addDefaultFieldValue(FieldType.OTRS_TICKET, OTRSJson.Ticket.QUEUE.getFieldName(),
					otrsDefaultQueue.trim());
		}

		String otrsDefaultState = getProperty(properties, OTRS_DEFAULT_STATE);
		if (StringUtils.isNotBlank(otrsDefaultState)) {
			manager.addDefaultFieldValue(FieldType.OTRS_TICKET, OTRSJson.Ticket.STATE.getFieldName(),
					otrsDefaultState.trim());
		}
		
		String otrsDefaultPriorityId = getProperty(properties, OTRS_DEFAULT_PRIORITYID);
		if (StringUtils.isNotBlank(otrsDefaultPriorityId)) {
			// The legacy value is a priority ID, so it is stored under the ID form of the priority
			// field name rather than the plain name.
			manager.addDefaultFieldValue(FieldType.OTRS_TICKET, OTRSJson.Ticket.PRIORITY.getFieldNameWithId(),
					otrsDefaultPriorityId.trim());
		}
	}
	
	/**
	 * Builds two lists of event type IDs as strings: events that send comments and events that
	 * apply mappings. The commented event goes only to the comment list, while the resolved and
	 * closed events go to both. With OTRS_USE_STD_EVENTS on, five built-in IDs are added to both
	 * lists, plus the two comment IDs to the comment list. Nothing removes repeats, so a named
	 * event that is also built-in can appear twice.
	 */
	private void migrateEventSettings(Properties properties) {

		List<String> commentEventIds = new ArrayList<String>();
		List<String> mappingEventIds =  new ArrayList<String>();
		
		// Fetched once and reused for the three name lookups below.
		Collection<EventType> eventTypes = getEventTypeManager().getEventTypes();
		
		String otrsCommentedEventName = getProperty(properties, OTRS_COMMENTED_EVENT);
		EventType otrsCommentedEvent = getEventTypeByName(eventTypes, otrsCommentedEventName);
		if(otrsCommentedEvent != null) {
			commentEventIds.add(otrsCommentedEvent.getId().toString());
		}
		
		String otrsResolvedEventName = getProperty(properties, OTRS_RESOLVED_EVENT);
		EventType otrsResolvedEvent = getEventTypeByName(eventTypes, otrsResolvedEventName);
		if(otrsResolvedEvent != null) {
			commentEventIds.add(otrsResolvedEvent.getId().toString());
			mappingEventIds.add(otrsResolvedEvent.getId().toString());
		}
		
		String otrsClosedEventName = getProperty(properties, OTRS_CLOSED_EVENT);
		EventType otrsClosedEvent = getEventTypeByName(eventTypes, otrsClosedEventName);
		if(otrsClosedEvent != null) {
			commentEventIds.add(otrsClosedEvent.getId().toString());
			mappingEventIds.add(otrsClosedEvent.getId().toString());
		}
		
		boolean useRegularEvents = getPropertyAsBoolean(properties, OTRS_USE_STD_EVENTS);
		if(useRegularEvents) {
			
			commentEventIds.add(EventType.ISSUE_UPDATED_ID.toString());
			mappingEventIds.add(EventType.ISSUE_UPDATED_ID.toString());
			
			commentEventIds.add(EventType.ISSUE_RESOLVED_ID.toString());
			mappingEventIds.add(EventType.ISSUE_RESOLVED_ID.toString());
			
			commentEventIds.add(EventType.ISSUE_CLOSED_ID.toString());
			mappingEventIds.add(EventType.ISSUE_CLOSED_ID.toString());
			
			commentEventIds.add(EventType.ISSUE_GENERICEVENT_ID.toString());
			mappingEventIds.add(EventType.ISSUE_GENERICEVENT_ID.toString());
			
			commentEventIds.add(EventType.ISSUE_MOVED_ID.toString());
			mappingEventIds.add(EventType.ISSUE_MOVED_ID.toString());
			
			// Read only inside this branch, so the comment-transfer flag has no effect unless
			// standard events are enabled.
			boolean transferJiraComment = getPropertyAsBoolean(properties, JIRA_COMMENTS_ARE_TRANSFERED_TO_OTRS);
			if(transferJiraComment) {
				commentEventIds.add(EventType.ISSUE_COMMENTED_ID.toString());
				commentEventIds.add(EventType.ISSUE_COMMENT_EDITED_ID.toString());
			}
		}
		
		// Both lists are always written, even when empty.
		manager.setCommentEvents(commentEventIds);
		manager.setMappingEvents(mappingEventIds);
	}
	
	/**
	 * Returns the first type whose name matches ignoring case, or null. A null eventName matches
	 * no type with a non-null name, so absent properties give null.
	 */
	private static EventType getEventTypeByName(
			Collection<EventType> eventTypes, String eventName) {
		for(EventType eventType : eventTypes) {
			if(StringUtils.equalsIgnoreCase(eventType.getName(),eventName)) {
				return eventType;
			}
		}
		return null;
	}
	
	/**
	 * The three lists share one format. The FieldType passed in decides only which dynamic field
	 * type dyn_ targets receive.
	 */
	private void migrateMappingSettings(Properties properties) {
		
		Map<String, String> nonDateMappings = getMappingFromProperties(properties, MAPPINGS);
		migrateMapping(nonDateMappings, FieldType.OTRS_DYNAMIC);
		
		Map<String, String> dateTimeMappings = getMappingFromProperties(properties, DATE_TIME_MAPPINGS);
		migrateMapping(dateTimeMappings, FieldType.OTRS_DYNAMIC_DATE_TIME);
		
		Map<String, String> dateMappings = getMappingFromProperties(properties, DATE_MAPPINGS);
		migrateMapping(dateMappings, FieldType.OTRS_DYNAMIC_DATE);
	}
	
	/**
	 * Example: MAPPINGS="m1, m2" and MAPPING_m1="cust_Severity, dyn_Sev" give {"cust_Severity" ->
	 * "dyn_Sev"}, while m2 is skipped with a warning if MAPPING_m2 is blank. The map is keyed by
	 * the Jira side, so a later mapping for the same Jira field replaces an earlier one. HashMap
	 * order is unspecified.
	 */
	private static Map<String, String> getMappingFromProperties(
			Properties properties, String mappingListKey) {
		List<String> mappingIDsAsList = getPropertyAsList(properties, mappingListKey);

		Map<String, String> mappingsAsMap = new HashMap<String, String>();
		for (String mappingKey : mappingIDsAsList) {
			
			// remove whitespaces
			mappingKey = mappingKey.trim();

			String mappingValuesAsString = getProperty(properties, MAPPING_PREFIX + mappingKey);

			if (StringUtils.isBlank(mappingValuesAsString)) {
				LOG.warn("[getMappingFromProperties] mapping is missing: " + mappingKey);
				continue;
			}

			String[] mappingsValuesAsArray = mappingValuesAsString.split(PROPERTIES_SEPARATOR);

			// String.split drops trailing empty parts, so "cust_X," yields one element and is
			// skipped. ",dyn_Y" yields two elements with an empty Jira side, which getJiraField
			// later rejects for its prefix.
			if (mappingsValuesAsArray == null || mappingsValuesAsArray.length <= 1) {
				LOG.warn("[getMappingFromProperties] could not handle: " + mappingValuesAsString);
				continue;
			}

			// Anything after the second comma is ignored.
			mappingsAsMap.put(StringUtils.trim(mappingsValuesAsArray[0]), StringUtils.trim(mappingsValuesAsArray[1]));

			LOG.debug("[getMappingFromProperties] added " + mappingsValuesAsArray[0] + " and " + mappingsValuesAsArray[1]);
		}

		return mappingsAsMap;
	}
	
	/**
	 * Each entry is resolved on both sides. The pair is stored only if both sides resolve;
	 * otherwise it is skipped with a warning, and processing goes on with the next entry.
	 */
	private void migrateMapping(Map<String, String> mapping,
			FieldType otrsDynamicFieldType) {
		
		// iterate
		for(Map.Entry<String, String> singleMapping : mapping.entrySet()) {
			
			String jiraFieldNameWithPrefix = singleMapping.getKey();
			String otrsFieldNameWithPrefix = singleMapping.getValue();
			
			LOG.debug("[migrateMapping] handling " + jiraFieldNameWithPrefix + " -> " + otrsFieldNameWithPrefix);
			
			Pair<FieldType, String> jiraField = getJiraField(jiraFieldNameWithPrefix);		
			
			Pair<FieldType, String> otrsField = getOtrsField(otrsDynamicFieldType, otrsFieldNameWithPrefix);

			if(jiraField == null || otrsField == null) {
				LOG.warn("[migrateMapping] not a valid mapping");
				continue;
			}
			
			manager.addMapping(jiraField.getLeft(), jiraField.getRight(), otrsField.getLeft(), otrsField.getRight());
		}
	}

	/**
	 * std_ names must pass FieldUtils.isStandardField and keep their text. cust_ names are looked
	 * up by name or ID and replaced with the field's ID, so "cust_Severity" becomes (JIRA_CUSTOM,
	 * ID of that field). Any other prefix, or an unresolvable name, returns null.
	 */
	private static Pair<FieldType, String> getJiraField(
			String jiraFieldNameWithPrefix) {

		Pair<FieldType, String> jiraField = null;
		
		if (StringUtils.startsWith(jiraFieldNameWithPrefix, STANDARD_FIELD_PREFIX)) {

			String jiraStandardFieldName = jiraFieldNameWithPrefix.substring(STANDARD_FIELD_PREFIX.length());

			if (FieldUtils.isStandardField(jiraStandardFieldName)) {
				jiraField = Pair.of(FieldType.JIRA_STANDARD, jiraStandardFieldName);
			} else {
				LOG.warn("[getJiraField] not a valid standard field: " + jiraStandardFieldName);
			}
		} else if (StringUtils.startsWith(jiraFieldNameWithPrefix, CUSTOMFIELD_PREFIX)) {

			String jiraCustomFieldName = jiraFieldNameWithPrefix.substring(CUSTOMFIELD_PREFIX.length());

			CustomField customField = FieldUtils.getCustomFieldByNameOrId(jiraCustomFieldName);
			
			if (customField != null) {
				jiraField = Pair.of(FieldType.JIRA_CUSTOM,customField.getId());
			} else {
				LOG.warn("[getJiraField] not a valid customfield: " + jiraCustomFieldName);
			}
		} else {
			LOG.warn("[getJiraField] not a valid prefix");
		}
		return jiraField;
	}
	
	/**
	 * std_ names must match a known ticket field ignoring case and become OTRS_TICKET. dyn_ names
	 * are accepted without any check and take the caller's type, so "dyn_Sev" with
	 * OTRS_DYNAMIC_DATE gives (OTRS_DYNAMIC_DATE, "Sev"). Anything else gives null.
	 */
	private static Pair<FieldType, String> getOtrsField(FieldType otrsDynamicFieldType,
			String otrsFieldNameWithPrefix) {

		Pair<FieldType, String> otrsField = null;
		
		if (StringUtils.startsWith(otrsFieldNameWithPrefix, STANDARD_FIELD_PREFIX)) {

			String otrsStandardFieldName = otrsFieldNameWithPrefix.substring(STANDARD_FIELD_PREFIX.length());

			String correctOtrsFieldName = getCorrectTicketFieldName(otrsStandardFieldName);

			if (correctOtrsFieldName != null) {
				otrsField = Pair.of(FieldType.OTRS_TICKET, correctOtrsFieldName);
			} else {
				LOG.warn("[getOtrsField] not a valid standad ticket field: " + otrsStandardFieldName);
			}
		} else if (StringUtils.startsWith(otrsFieldNameWithPrefix, DYNAMICFIELD_PREFIX)) {

			String otrsDynamicFieldName = otrsFieldNameWithPrefix.substring(DYNAMICFIELD_PREFIX.length());
			
			otrsField = Pair.of(otrsDynamicFieldType,otrsDynamicFieldName);
			
		} else {
			LOG.warn("[getOtrsField] not a valid prefix");
		}

		return otrsField;
	}

	/**
	 * Returns the spelling from the known list rather than the input, so stored names use one
	 * canonical case. Returns null when no name matches.
	 */
	private static String getCorrectTicketFieldName(String fieldName) {

		// match case-insensitively against the known ticket field names
		String matchingTicketFieldName = null;
		for (String otrsFieldName : OTRSJson.getAllFieldNames(OTRSJson.Ticket.ALL_TICKET_FIELDS)) {
			if (StringUtils.equalsIgnoreCase(fieldName, otrsFieldName)) {
				matchingTicketFieldName = otrsFieldName;
				break;
			}
		}
		return matchingTicketFieldName;
	}
	
	/**
	 * Splits on commas and trims each part. Empty parts are kept, so "a,,b" gives ["a", "", "b"].
	 * A missing or blank value gives an empty list, never null.
	 */
	private static final List<String> getPropertyAsList(Properties properties,
			String key) {
		List<String> propertyAsList = new ArrayList<String>();
		String propertyAsString = getProperty(properties, key);
		if (StringUtils.isNotBlank(propertyAsString)) {
			String[] propertyAsArray = propertyAsString
					.split(PROPERTIES_SEPARATOR);
			for (String propertyEntry : propertyAsArray) {
				propertyAsList.add(propertyEntry.trim());
			}
		}
		return propertyAsList;
	}

	/**
	 * Boolean.parseBoolean accepts null, so a missing key simply means false.
	 */
	private static final boolean getPropertyAsBoolean(Properties properties,
			String key) {
		return Boolean.parseBoolean(getProperty(properties, key));
	}

	/**
	 * Every read passes through here so each value is debug-logged. Returns null for an absent
	 * key.
	 */
	private static String getProperty(Properties properties, String key) {
		String propertyAsString = properties.getProperty(key);
		// never write the password to the log
		LOG.debug("[getProperty] " + key + "="
				+ (OTRS_SOAP_PASSWORD.equals(key) ? "****" : propertyAsString));
		return propertyAsString;
	}
	
	/**
	 * Never throws and never returns null. A blank home path or an unreadable file gives an empty
	 * Properties, which makes migrateFromPropertiesFile skip every step.
	 */
	private static Properties loadProperties(String configFile) {
		String path = getDefaultPath();
		Properties config = new Properties();

		// Equivalent to either argument being blank.
		if (!StringUtils.isNotBlank(path) || !StringUtils.isNotBlank(configFile)) {
			return config;
		}

		String filename = path + File.separator + configFile;

		LOG.debug("[loadProperties]: filename = " + filename);

		// try-with-resources closes the stream whether or not load succeeds. The catch logs at
		// info level, so a missing file is not treated as an error.
		try (FileInputStream propFile = new FileInputStream(filename)) {
			config.load(propFile);
		} catch (Exception e) {
			LOG.info("[loadProperties] Config file " + filename + " not found!! Exception: " + e.getMessage());
			LOG.debug("[loadProperties] Full error:", e);
		}

		return config;
	}

	private static String getDefaultPath() {
		// Base directory under which the conf subfolder is looked up.
		return ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
	}

	private static ProjectManager getProjectManager() {
		return ComponentAccessor.getProjectManager();
	}

	private static UserManager getUserManager() {
		return ComponentAccessor.getUserManager();
	}
	
	private static EventTypeManager getEventTypeManager() {
		return ComponentAccessor.getEventTypeManager();
	}
}
