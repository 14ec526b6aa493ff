package de.galmelin.jira.plugins.otrs.actions.admin;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.settings.OldConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.FieldUtils;
import de.galmelin.jira.plugins.otrs.util.LicensingHelper;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration action
 *
 */
@WebSudoRequired
public class OtrsConfigAction extends JiraWebActionSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Logger
	 */
	private static final Logger LOG = Logger.getLogger(OtrsConfigAction.class);

	/**
	 * Configuration manager
	 */
	private final transient OldConfigurationManager configManager;
	
	/**
	 * Licensing helper
	 */
	private final transient LicensingHelper licensingHelper;
	
	/**
	 * ProjectManager
	 */
	private final transient ProjectManager projectManager;
	
	/**
	 * ProjectRoleManager
	 */
	private final transient ProjectRoleManager projectRoleManager;
	
	/**
	 * EventTypeManager
	 */
	private final transient EventTypeManager eventTypeManager;
	
	/**
	 * CustomFieldManager
	 */
	private final transient CustomFieldManager customFieldManager;
	
	/**
	 * I18n helper
	 */
	private final transient I18nHelper i18nHelper;
	
	/**
	 * OTRS Url
	 */
	private String otrsUrl;
	
	/**
	 * OTRS Url for links
	 */
	private String otrsUrlForLink;
	
	/**
	 * OTRS Rest Web Service
	 */
	private String otrsRestWebService;
	
	/**
	 * OTRS user login
	 */
	private String otrsUserLogin;
	
	/**
	 * OTRS user password
	 */
	private String otrsPassword;
	
	/**
	 * Custom field with OTRS ticket id
	 */
	private String customFieldWithOtrsTicketId;
	
	/**
	 * Dynamic field with Jira key
	 */
	private String dynamicFieldWithJiraKey;
	
	/**
	 * Custom field with OTRS queue
	 */
	private String customFieldWithOtrsQueue;
	
	/**
	 * Custom field with OTRS customer data
	 */
	private String customFieldWithOtrsCustomer;
	
	/**
	 * Activate create OTRS ticket action?
	 */
	private boolean createOtrsTicketActionAcivated;
	
	/**
	 * Create OTRS ticket action only read-only?
	 */
	private boolean createOtrsTicketActionReadOnly;
	
	/**
	 * OTRS comment with time unit
	 */
	private boolean otrsCommentWithTimeUnit;
	
	/**
	 * OTRS comment with time unit is required?
	 */
	private boolean otrsCommentWithTimeUnitRequired;
	
	/**
	 * OTRS subject prefix
	 */
	private String otrsSubjectPrefix;
	
	/**
	 * JIRA project filter
	 */
	private String[] jiraProjectFilter = new String[0];
	
	/**
	 * JIRA special users
	 */
	private String[] jiraSpecialUsers = new String[0];
	
	/**
	 * Comment events
	 */
	private String[] commentEvents = new String[0];
	
	/**
	 * Mapping events
	 */
	private String[] mappingEvents = new String[0];
	
	/**
	 * Create OTRS ticket action: allowed groups
	 */
	private String[] createOtrsTicketActionAllowedGroups = new String[0];
	
	/**
	 * Create OTRS ticket action: allowed roles
	 */
	private String[] createOtrsTicketActionAllowedRoles = new String[0];
	
	/**
	 * OTRS comment action: allowed groups
	 */
	private String[] otrsCommentActionAllowedGroups = new String[0];
	
	/**
	 * OTRS comment action: allowed roles
	 */
	private String[] otrsCommentActionAllowedRoles = new String[0];
	
	/**
	 * Confirmation of config
	 */
	private boolean confirm = false;
	
	/**
	 * Edit action or add action?
	 */
	private boolean editAction = false;

	/**
	 * Selectable custom fields (lazy initialization!)
	 */
	private transient Map<String, String> selectableCustomFields = null;
	
	/**
	 * Selectable projects (lazy initialization!)
	 */
	private transient Map<String, String> selectableProjects = null;
	
	/**
	 * Selectable events (lazy initialization!)
	 */
	private transient Map<String, String> selectableEvents = null;
	
	/**
	 * Selectable roles (lazy initialization!)
	 */
	private transient Map<String, String> selectableRoles = null;
	
	/**
	 * Selected JIRA special users (lazy initialization!)
	 */
	private transient Map<String, String> selectedJiraSpecialUsers = null;
	
	/**
	 * The list of default field values which are missing in the config (lazy initialization!)
	 */
	private transient List<OTRSJson.JsonField> missingDefaultFieldValues = null;
	
	/**
	 * Constructor
	 * 
	 * @param configManager				Configuration manager
	 * @param licensingHelper			Licensing helper
	 * @param projectManager			ProjectManager
	 * @param projectRoleManager		ProjectRoleManager
	 * @param eventTypeManager			EventTypeManager
	 * @param customFieldManager		CustomFieldManager
	 * @param i18nHelper				I18n helper
	 */
	public OtrsConfigAction(final OldConfigurationManager configManager, 
			final LicensingHelper licensingHelper,
			final ProjectManager projectManager,
			final ProjectRoleManager projectRoleManager,
			final EventTypeManager eventTypeManager,
			final CustomFieldManager customFieldManager,
			final I18nHelper i18nHelper) {
		this.configManager = configManager;
		this.licensingHelper = licensingHelper;
		this.projectManager = projectManager;
		this.projectRoleManager = projectRoleManager;
		this.eventTypeManager = eventTypeManager;
		this.customFieldManager = customFieldManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * The first page load goes through the same path as a form post, so with confirm unset it only
	 * reads the config.
	 */
	public String doDefault() {
		return doExecute();
	}

	protected String doExecute() {
		LOG.debug("[doExecute] called");
		
		if (LOG.isDebugEnabled()) {
			final Map<String, String[]> parameterMap = getHttpRequest().getParameterMap();
			if (MapUtils.isNotEmpty(parameterMap)) {
				// The key match ignores case, so a parameter such as otrsPassword is masked. Other
				// values are wrapped in a list so that a multi-valued parameter prints as [a, b].
				for(final Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
					// Never write password values to the log
					final Object loggedValue = StringUtils.containsIgnoreCase(entry.getKey(), "password")
							? "****" : Arrays.asList(entry.getValue());
					LOG.debug("[doExecute] key=" + entry.getKey() + " and value=" + loggedValue);
				}
			} else {
				LOG.debug("[doExecute] parameterMap is empty");
			}
		}
		
		// Check License
		if (!licensingHelper.isLicensed()) {
			addErrorMessage(i18nHelper.getText("cwx.otrs-integration.config.error.unlicensed"));
		}
		
		// On confirm, the submitted fields are written and the browser is sent to the main
		// configuration page. Otherwise the stored config overwrites the field values before the
		// form is shown.
		if (confirm) {
			// Save config
			saveConfig();
			//return to main OTRS configuration page 
			return returnComplete("OTRSIntegrationConfig.jspa");
		} else {
			// Load config
			readConfig();
		}
		
		return INPUT;
	}
	
	/**
	 * Reads the config by calling the configuration manager and storing the results.
	 */
	private void readConfig() {
		otrsUrl = configManager.getOtrsUrl();
		otrsUrlForLink = configManager.getOtrsUrlForLink();
		otrsRestWebService = configManager.getOtrsRestWebService();
		otrsUserLogin = configManager.getOtrsUserLogin();
		otrsPassword = configManager.getOtrsPassword();
		customFieldWithOtrsTicketId = configManager.getCustomFieldWithOtrsTicketId();
		dynamicFieldWithJiraKey = configManager.getDynamicFieldWithJiraKey();
		customFieldWithOtrsQueue = configManager.getCustomFieldWithOtrsQueue();
		customFieldWithOtrsCustomer = configManager.getCustomFieldWithOtrsCustomer();
		createOtrsTicketActionAcivated = configManager.isCreateOtrsTicketActionAcivated();
		createOtrsTicketActionReadOnly = configManager.isCreateOtrsTicketActionReadOnly();
		otrsCommentWithTimeUnit = configManager.isOtrsCommentWithTimeUnit();
		otrsCommentWithTimeUnitRequired = configManager.isOtrsCommentWithTimeUnitRequired();
		otrsSubjectPrefix = configManager.getOtrsSubjectPrefix();
		jiraProjectFilter = configManager.getJiraProjectFilter().toArray(new String[0]);
		// Special users are stored by user key but edited by user name. Keys that no longer
		// resolve to a user are dropped here, so they vanish from the form.
		jiraSpecialUsers = getUserNames(configManager.getJiraSpecialUsers());
		commentEvents = configManager.getCommentEvents().toArray(new String[0]);
		mappingEvents = configManager.getMappingEvents().toArray(new String[0]);
		createOtrsTicketActionAllowedGroups = configManager.getCreateOtrsTicketActionAllowedGroups().toArray(new String[0]);
		createOtrsTicketActionAllowedRoles = configManager.getCreateOtrsTicketActionAllowedRoles().toArray(new String[0]);
		otrsCommentActionAllowedGroups = configManager.getOtrsCommentActionAllowedGroups().toArray(new String[0]);
		otrsCommentActionAllowedRoles = configManager.getOtrsCommentActionAllowedRoles().toArray(new String[0]);
	}
	
	/**
	 * Converts a collection of user keys to a String array with valid user names.
	 * 
	 * @param userKeys	The collection of user keys to consider
	 * @return			array with user names for all the keys where a valid user could be found
	 */
	@SuppressWarnings("deprecation")
	private String[] getUserNames(final Collection<String> userKeys) {
		// The result keeps the order of the given keys. An empty collection gives an empty array.
		final List<String> userNames = new ArrayList<String>();
		for(final String userKey : userKeys) {
			final ApplicationUser user = getUserManager().getUserByKey(userKey);
			if (user != null) {
				userNames.add(user.getName());
			}
		}
		
		return userNames.toArray(new String[0]);
	}
	
	/**
	 * Saves the config using the configuration manager.
	 */
	private void saveConfig() {
		configManager.setOtrsUrl(otrsUrl);
		configManager.setOtrsUrlForLink(otrsUrlForLink);
		configManager.setOtrsRestWebService(otrsRestWebService);
		configManager.setOtrsUserLogin(otrsUserLogin);
		configManager.setOtrsPassword(otrsPassword);
		configManager.setCustomFieldWithOtrsTicketId(customFieldWithOtrsTicketId);
		configManager.setDynamicFieldWithJiraKey(dynamicFieldWithJiraKey);
		configManager.setCustomFieldWithOtrsQueue(customFieldWithOtrsQueue);
		configManager.setCustomFieldWithOtrsCustomer(customFieldWithOtrsCustomer);
		configManager.setCreateOtrsTicketActionAcivated(createOtrsTicketActionAcivated);
		configManager.setCreateOtrsTicketActionReadOnly(createOtrsTicketActionReadOnly);
		configManager.setOtrsCommentWithTimeUnit(otrsCommentWithTimeUnit);
		configManager.setOtrsCommentWithTimeUnitRequired(otrsCommentWithTimeUnitRequired);
		configManager.setOtrsSubjectPrefix(otrsSubjectPrefix);
		configManager.setJiraProjectFilter(Arrays.asList(jiraProjectFilter));
		// Names are turned back into keys before storing. Any name that does not resolve to a user
		// is dropped from the saved list without any message.
		configManager.setJiraSpecialUsers(getUserKeys(jiraSpecialUsers));
		configManager.setCommentEvents(Arrays.asList(commentEvents));
		configManager.setMappingEvents(Arrays.asList(mappingEvents));
		configManager.setCreateOtrsTicketActionAllowedGroups(Arrays.asList(createOtrsTicketActionAllowedGroups));
		configManager.setCreateOtrsTicketActionAllowedRoles(Arrays.asList(createOtrsTicketActionAllowedRoles));
		configManager.setOtrsCommentActionAllowedGroups(Arrays.asList(otrsCommentActionAllowedGroups));
		configManager.setOtrsCommentActionAllowedRoles(Arrays.asList(otrsCommentActionAllowedRoles));
	}
	
	/**
	 * Converts an array of user names to a String list with valid user keys.
	 * 
	 * @param userNames	The array of user names to consider
	 * @return			List with user keys for all the names where a valid user could be found
	 */
	private List<String> getUserKeys(final String[] userNames) {
		// The result keeps the order of the given names. An empty array gives an empty list.
		final List<String> userKeys = new ArrayList<String>();
		for(final String userName : userNames) {
			final ApplicationUser user = getUserManager().getUserByName(userName);
			if (user != null) {
				userKeys.add(user.getKey());
			}
		}
		
		return userKeys;
	}
	
	/**
	 * Helper to convert selections (sets, lists, arrays) to a human readable string.
	 * 
	 * @param selectableElements	The selectable elements (to get the real values/labels)
	 * @param selectedElements		The selected elements as keys
	 * @return						The human readable string built by the given selectable and selected elements.
	 */
	public String getSelectedElementsForView(final Map<String, String> selectableElements, final Object selectedElements) {
		Collection<String> selectionKeys;
		
		// A String[], a List or a single String is accepted. Anything else, including null and a
		// Set or other non-List collection, ends up as an empty selection and yields an empty
		// string.
		if (selectedElements instanceof String[]) {
			selectionKeys = Arrays.asList((String[])selectedElements);
		} else if (selectedElements instanceof List<?>) {
			// The cast is unchecked, so a list that holds non-String elements fails with a
			// ClassCastException in the loop below, not here.
			selectionKeys = (List) selectedElements; 
		} else if (selectedElements instanceof String) {
			selectionKeys = Arrays.asList(new String[]{(String) selectedElements});
		} else {
			selectionKeys = Collections.emptyList();
		}
		
		final Collection<String> selectionValues = new ArrayList<String>();
		// Keys with no label, or with a blank label, are skipped. For example, labels {"10000" ->
		// "Issue Created"} with the selection ["10000", "999"] give "Issue Created".
		for(final String key : selectionKeys) {
			final String value = selectableElements.get(key);
			if (StringUtils.isNotBlank(value)) {
				selectionValues.add(value);
			}
		}
		
		return StringUtils.join(selectionValues, ", ");
	}
	
	/**
	 * Helper to get the content of an array as a list.
	 * @param elements				The elements
	 * @return						List with the elements
	 */
	public <T> List<T> arrayAsList(final T[] elements) {
		// The returned list is a fixed-size view backed by the array, so writes go through to the
		// array and add or remove throw an exception. A null array throws a NullPointerException.
		return Arrays.asList(elements);
	}
	
	/**
	 * Helper to get content of an array as a String
	 * @param strings				The elements
	 * @return						String with the elements
	 */
	public String arrayAsString(final String... strings) {
		// The elements are joined with ", ", for example {"a", "b"} gives "a, b".
		return StringUtils.join(Arrays.asList(strings), ", ");
	}
	
	/**
	 * Helper to get content of an array as a map
	 * @param strings				The elements
	 * @return						Map with the elements
	 */
	public Map<String, String> arrayAsMap(final String... strings) {
		// Insertion order is kept and each element maps to itself. A repeated element gives a
		// single entry, and a null or empty array gives an empty map.
		final Map<String, String> map = new LinkedHashMap<String, String>(); 
		if (ArrayUtils.isNotEmpty(strings)) {
			for(final String string : strings) {
				map.put(string, string);
			}
		}
		return map;
	}
	
	//
	//	Getters / Setters
	//
	
	public boolean isConfirm() {
		return confirm;
	}
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}
	
	public boolean isEditAction() {
		return editAction;
	}
	public void setEditAction(boolean editAction) {
		this.editAction = editAction;
	}
	
	public String getOtrsUrl() {
		return otrsUrl;
	}
	public void setOtrsUrl(String otrsUrl) {
		this.otrsUrl = otrsUrl;
	}
	
	public String getOtrsUrlForLink() {
		return otrsUrlForLink;
	}
	public void setOtrsUrlForLink(String otrsUrlForLink) {
		this.otrsUrlForLink = otrsUrlForLink;
	}
	
	public String getOtrsRestWebService() {
		return otrsRestWebService;
	}
	public void setOtrsRestWebService(String otrsRestWebService) {
		this.otrsRestWebService = otrsRestWebService;
	}
	
	public String getOtrsUserLogin() {
		return otrsUserLogin;
	}
	public void setOtrsUserLogin(String otrsUserLogin) {
		this.otrsUserLogin = otrsUserLogin;
	}
	
	public String getOtrsPassword() {
		return otrsPassword;
	}
	public void setOtrsPassword(String otrsPassword) {
		this.otrsPassword = otrsPassword;
	}
	
	public String getCustomFieldWithOtrsTicketId() {
		return customFieldWithOtrsTicketId;
	}
	public void setCustomFieldWithOtrsTicketId(String customFieldWithOtrsTicketId) {
		this.customFieldWithOtrsTicketId = customFieldWithOtrsTicketId;
	}
	
	public String getDynamicFieldWithJiraKey() {
		return dynamicFieldWithJiraKey;
	}
	public void setDynamicFieldWithJiraKey(String dynamicFieldWithJiraKey) {
		this.dynamicFieldWithJiraKey = dynamicFieldWithJiraKey;
	}
	
	public String getCustomFieldWithOtrsQueue() {
		return customFieldWithOtrsQueue;
	}
	public void setCustomFieldWithOtrsQueue(String customFieldWithOtrsQueue) {
		this.customFieldWithOtrsQueue = customFieldWithOtrsQueue;
	}
	
	public String getCustomFieldWithOtrsCustomer() {
		return customFieldWithOtrsCustomer;
	}
	public void setCustomFieldWithOtrsCustomer(
			String customFieldWithOtrsCustomer) {
		this.customFieldWithOtrsCustomer = customFieldWithOtrsCustomer;
	}

	public boolean isCreateOtrsTicketActionAcivated() {
		return createOtrsTicketActionAcivated;
	}
	public void setCreateOtrsTicketActionAcivated(
			boolean createOtrsTicketActionAcivated) {
		this.createOtrsTicketActionAcivated = createOtrsTicketActionAcivated;
	}

	public boolean isCreateOtrsTicketActionReadOnly() {
		return createOtrsTicketActionReadOnly;
	}
	public void setCreateOtrsTicketActionReadOnly(
			boolean createOtrsTicketActionReadOnly) {
		this.createOtrsTicketActionReadOnly = createOtrsTicketActionReadOnly;
	}

	public boolean isOtrsCommentWithTimeUnit() {
		return otrsCommentWithTimeUnit;
	}
	public void setOtrsCommentWithTimeUnit(boolean otrsCommentWithTimeUnit) {
		this.otrsCommentWithTimeUnit = otrsCommentWithTimeUnit;
	}

	public boolean isOtrsCommentWithTimeUnitRequired() {
		return otrsCommentWithTimeUnitRequired;
	}
	public void setOtrsCommentWithTimeUnitRequired(
			boolean otrsCommentWithTimeUnitRequired) {
		this.otrsCommentWithTimeUnitRequired = otrsCommentWithTimeUnitRequired;
	}

	public String getOtrsSubjectPrefix() {
		return otrsSubjectPrefix;
	}
	public void setOtrsSubjectPrefix(String otrsSubjectPrefix) {
		this.otrsSubjectPrefix = otrsSubjectPrefix;
	}
	
	public String[] getJiraProjectFilter() {
		return jiraProjectFilter;
	}
	public void setJiraProjectFilter(String[] jiraProjectFilter) {
		this.jiraProjectFilter = jiraProjectFilter;
	}
	
	public String[] getJiraSpecialUsers() {
		return jiraSpecialUsers;
	}
	public void setJiraSpecialUsers(String[] jiraSpecialUsers) {
		this.jiraSpecialUsers = jiraSpecialUsers;
	}
	
	public String getSelectedJiraSpecialUsersAsString() {
		// The display names are joined in the order of jiraSpecialUsers, with unknown users left
		// out.
		return StringUtils.join(getSelectedJiraSpecialUsers().values(), ", ");
	}
	public Map<String, String> getSelectedJiraSpecialUsers() {
		// The map is built from jiraSpecialUsers on the first call only. If jiraSpecialUsers
		// changes after that call, it is not picked up, so the first call must come after
		// readConfig or after the request setters have run.
		if (selectedJiraSpecialUsers == null) {
			selectedJiraSpecialUsers = getUsersAsMap(jiraSpecialUsers);
		}
		return selectedJiraSpecialUsers;
	}	
	/**
	 * Helper to get user as a map. Only users which could be found are added to the map.
	 * 
	 * @param userNames	The JIRA user names 
	 * @return 				All found users mapped by their names
	 */
	@SuppressWarnings("deprecation")
	private Map<String, String> getUsersAsMap(final String... userNames) {
		// The map is keyed by user name with the display name as value, in input order. A repeated
		// name collapses to one entry. Blank or unknown names are logged as a warning and left
		// out, and a null array gives an empty map.
		final Map<String, String> results = new LinkedHashMap<String, String>(); 
		if (userNames != null) {
			ApplicationUser user;
			for(final String userName : userNames) {
				user = null;
				if (StringUtils.isNotBlank(userName)) {
					user = getUserManager().getUserByName(userName);
				}
				if (user != null) {
					results.put(user.getName(), user.getDisplayName());
				} else {
					LOG.warn("[getUsersAsMap] could not find user with name " + userName);
				}
			}
		}
		return results;
	}
	
	public String[] getCommentEvents() {
		return commentEvents;
	}
	public void setCommentEvents(String[] commentEvents) {
		this.commentEvents = commentEvents;
	}
	
	public String[] getMappingEvents() {
		return mappingEvents;
	}
	public void setMappingEvents(String[] mappingEvents) {
		this.mappingEvents = mappingEvents;
	}
	
	public String[] getCreateOtrsTicketActionAllowedGroups() {
		return createOtrsTicketActionAllowedGroups;
	}
	public void setCreateOtrsTicketActionAllowedGroups(
			String[] createOtrsTicketActionAllowedGroups) {
		this.createOtrsTicketActionAllowedGroups = createOtrsTicketActionAllowedGroups;
	}
	
	public String[] getCreateOtrsTicketActionAllowedRoles() {
		return createOtrsTicketActionAllowedRoles;
	}
	public void setCreateOtrsTicketActionAllowedRoles(
			String[] createOtrsTicketActionAllowedRoles) {
		this.createOtrsTicketActionAllowedRoles = createOtrsTicketActionAllowedRoles;
	}
	
	public String[] getOtrsCommentActionAllowedGroups() {
		return otrsCommentActionAllowedGroups;
	}
	public void setOtrsCommentActionAllowedGroups(
			String[] otrsCommentActionAllowedGroups) {
		this.otrsCommentActionAllowedGroups = otrsCommentActionAllowedGroups;
	}
	
	public String[] getOtrsCommentActionAllowedRoles() {
		return otrsCommentActionAllowedRoles;
	}
	public void setOtrsCommentActionAllowedRoles(
			String[] otrsCommentActionAllowedRoles) {
		this.otrsCommentActionAllowedRoles = otrsCommentActionAllowedRoles;
	}

	public Map<String, String> getSelectableCustomFields() {
		if (selectableCustomFields == null) {
			selectableCustomFields = new LinkedHashMap<String, String>();
			
			// The empty key comes first so that the select offers "None" as its first option,
			// which allows a field setting to be cleared. Each label carries the numeric id, for
			// example "Ticket (10100)".
			selectableCustomFields.put("", "None");
			for (final CustomField customfield : customFieldManager.getCustomFieldObjects()) {
	            selectableCustomFields.put(customfield.getId(), customfield.getName() 
	            		+ " (" + customfield.getIdAsLong().toString() + ")");
	        }
		}
		return selectableCustomFields;
	}
	
	public Map<String, String> getSelectableProjects() {
		if (selectableProjects == null) {
			selectableProjects = new LinkedHashMap<String, String>();
			
			for(final Project project : projectManager.getProjects()) {
				// Projects are keyed by their numeric id as a string. The label combines name and
				// key, for example "Support (SUP)".
				selectableProjects.put(project.getId().toString(), project.getName() + " (" + project.getKey() + ")");
			}
		}
		return selectableProjects;
	}
	
	public Map<String, String> getSelectableEvents() {
		if (selectableEvents == null) {
			selectableEvents = new LinkedHashMap<String, String>();
			
			for(final EventType eventType : eventTypeManager.getEventTypes()) {
				// The event names are translated for the current user. Because the map is cached,
				// they keep the language of the first call for this action instance.
				selectableEvents.put(eventType.getId().toString(), eventType.getTranslatedName(this.getLoggedInUser()));
			}
		}
		return selectableEvents;
	}
	
	public Map<String, String> getSelectableRoles() {
		if (selectableRoles == null) {
			selectableRoles = new LinkedHashMap<String, String>();
			
			for(final ProjectRole role : projectRoleManager.getProjectRoles()) {
				// Roles are keyed by their numeric id as a string, and labelled with the role
				// name.
				selectableRoles.put(role.getId().toString(), role.getName());
			}
		}
		return selectableRoles;
	}
	
	public List<FieldMapping> getAllMappings() {
		return configManager.getAllMappings();
	}
	
	/**
	 * Returns the human readable JIRA field name for the given field mapping.
	 * If no human readable JIRA field name could be found, null is returned.
	 * 
	 * @param mapping	The field mapping
	 * @return			The human readable JIRA field name
	 */
	public String getNiceJiraFieldName(final FieldMapping mapping) {
		// Null is returned for a null mapping and for a standard or custom field that cannot be
		// matched. Any other field type is logged as a warning and also gives null.
		String niceJiraFieldName = null;
		
		if (mapping != null) {
			if (FieldType.JIRA_STANDARD.equals(mapping.getJiraFieldType())) {
				// JIRA standard field
				final StandardFieldsHelper.StandardField standardField = FieldUtils.getMatchingStandardField(mapping.getJiraFieldName());
				if (standardField != null) {
					niceJiraFieldName = standardField.getDefaultName();
				}
			} else if (FieldType.JIRA_CUSTOM.equals(mapping.getJiraFieldType())) {
				final CustomField customfield = FieldUtils.getCustomFieldByNameOrId(mapping.getJiraFieldName());
				if (customfield != null) {
					// The custom field's untranslated name is used, so the label does not depend
					// on the viewer's language.
					niceJiraFieldName = customfield.getUntranslatedName();
				}
			} else {
				LOG.warn("[getNiceJiraFieldName] Invalid field type: " + mapping.getJiraFieldType());
			}
		}
		
		return niceJiraFieldName;
	}
	
	public List<DefaultFieldValue> getDefaultFieldValues() {
		return configManager.getDefaultFieldValues();
	}
	
	/**
	 * Returns the missing default field values as a String which can be output in the view page.
	 * @return					the missing default field values as a String
	 */
	public String getMissingDefaultFieldValuesForView() {
		return OTRSJson.getFieldNamesForView(getMissingDefaultFieldValues());
	}
	
	/**
	 * Examines the already specified default field values and determines which of the required default field values are not yet specified.
	 * These are collected for OTRS tickets and articles in one list and returned.
	 * 
	 * @return 					the required fields of tickets and articles which are still missing a default value
	 */
	public List<OTRSJson.JsonField> getMissingDefaultFieldValues() {
		// The result is cached for the life of this action instance. Ticket fields are added
		// before article fields, so the view lists them in that order. The configured default
		// values are read once per pass.
		if (missingDefaultFieldValues == null) {
			missingDefaultFieldValues = new ArrayList<OTRSJson.JsonField>();
			
			// Add all missing values for default values of OTRS Tickets
			addMissingDefaultFieldValuesForType(getDefaultFieldValues(), FieldType.OTRS_TICKET, OTRSJson.Ticket.TICKET_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE, missingDefaultFieldValues);
			
			// Add all missing values for default values of OTRS Articles
			addMissingDefaultFieldValuesForType(getDefaultFieldValues(), FieldType.OTRS_ARTICLE, OTRSJson.Article.ARTICLE_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE, missingDefaultFieldValues);
		}
		return missingDefaultFieldValues;
	}
	
	/**
	 * Examines the already specified default field values and determines which of the required default field values are not yet specified.
	 * @param currentDefaultFieldValues				the current default field values
	 * @param fieldType								the field type
	 * @param allFieldsOfType						all fields available for the given type
	 * @param allMissingDefaultFieldValues			current collection which contains missing default values for all types (missing required fields will be added to this collection)
	 */
	private void addMissingDefaultFieldValuesForType(final List<DefaultFieldValue> currentDefaultFieldValues, final FieldType fieldType, final List<OTRSJson.JsonField> allFieldsOfType, final List<OTRSJson.JsonField> allMissingDefaultFieldValues) {
		final List<String> currentDefaultFieldValuesForType = new ArrayList<String>();
		
		// Only the names of default values with the given field type are collected, so the ticket
		// and article passes do not satisfy each other's fields.
		for(final DefaultFieldValue defaultFieldValue : currentDefaultFieldValues) {
			if (fieldType.equals(defaultFieldValue.getFieldType())) {
				currentDefaultFieldValuesForType.add(defaultFieldValue.getFieldName());
			}
		}
		
		for(final OTRSJson.JsonField field : allFieldsOfType) {
			// A field counts as covered when any one of its names has a default value of the same
			// field type. For example, a required ticket field named Queue or QueueID is covered
			// by a ticket default for QueueID, but not by an article default for QueueID. Fields
			// that are not required are never reported.
			if (field.isRequired() && !CollectionUtils.containsAny(currentDefaultFieldValuesForType, field.getFieldNames())) {
				allMissingDefaultFieldValues.add(field);
			}
		}
	}
}
