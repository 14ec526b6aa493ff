/*
 * Serves the Jira admin pages that show, edit, save and delete OTRS integration settings for one
 * "context" at a time, where a context is the id of a custom field. Form values travel through the
 * setters into the instance fields. readConfig fills those fields from the ConfigurationManager
 * for the default and edit views, and doSave writes them back through saveConfig once
 * validateFields reports no errors. The drop-down maps and the list of missing default field
 * values are built on first use and cached for the life of the action instance. Special users are
 * stored as user keys but handled as user names on the form, and the code converts between them on
 * each read and save.
 */
package de.galmelin.jira.plugins.otrs.actions.admin;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.RenderableField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.FieldUtils;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every action method needs a web-sudo session and accepts only GET or POST; doSave and doDelete
 * narrow this to POST and add an XSRF token check.
 */
@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class OtrsIntegrationConfigAction extends AbstractOtrsAdminAction {

	// Message key that validateFields attaches to each of the five required form fields when it is
	// blank.
	private static final String ERROR_FIELD_REQUIRED = "cwx.otrs-integration.config.error.field.required";
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(OtrsIntegrationConfigAction.class);

	// Transient keeps these injected services, and the cached maps further down, out of the
	// action's serialized state.
	private final transient ProjectManager projectManager;
	private final transient ProjectRoleManager projectRoleManager;
	private final transient EventTypeManager eventTypeManager;
	private final transient CustomFieldManager customFieldManager;

	private String selectedTab;

	// Form fields: readConfig fills them from stored settings, the setters overwrite them with
	// request values, and saveConfig persists them.
	private String otrsUrl;
	private String otrsUrlForLink;
	private String otrsRestWebService;
	private String otrsUserLogin;
	private String otrsPassword;

	private String dynamicFieldWithJiraKey;
	private String customFieldWithOtrsQueue;
	private String customFieldWithOtrsCustomer;

	private boolean createOtrsTicketActionAcivated;
	private boolean createOtrsTicketActionReadOnly;
	private boolean otrsCommentWithTimeUnit;
	private boolean otrsCommentWithTimeUnitRequired;
	private String otrsSubjectPrefix;
	// The arrays start empty, so a save without any values for them passes empty lists to the
	// configuration manager instead of handing null to Arrays.asList.
	private String[] jiraProjectFilter = new String[0];
	// Holds user names for the form, while the stored setting holds user keys; readConfig and
	// saveConfig convert between the two.
	private String[] jiraSpecialUsers = new String[0];
	private String[] commentEvents = new String[0];
	private String[] mappingEvents = new String[0];
	private String[] createOtrsTicketActionAllowedGroups = new String[0];
	private String[] createOtrsTicketActionAllowedRoles = new String[0];
	private String[] otrsCommentActionAllowedGroups = new String[0];
	private String[] otrsCommentActionAllowedRoles = new String[0];

	// Each map stays null until its getter first runs, and is then reused for the rest of this
	// action instance.
	private transient Map<String, String> selectableCustomFields = null;
	private transient Map<String, String> selectableProjects = null;
	private transient Map<String, String> selectableEvents = null;
	private transient Map<String, String> selectableRoles = null;
	private transient Map<String, String> selectedJiraSpecialUsers = null;

	// Filled by getMissingDefaultFieldValues on its first call and never rebuilt afterwards.
	private transient List<OTRSJson.JsonField> missingDefaultFieldValues = null;


	public OtrsIntegrationConfigAction(
			final ConfigurationManager configurationManager,
			final ProjectManager projectManager,
			final ProjectRoleManager projectRoleManager,
			final EventTypeManager eventTypeManager,
			final CustomFieldManager customFieldManager,
			final I18nHelper i18nHelper,
			final PageBuilderService pageBuilderService) {
		super(configurationManager, i18nHelper, pageBuilderService);
		this.projectManager = projectManager;
		this.projectRoleManager = projectRoleManager;
		this.eventTypeManager = eventTypeManager;
		this.customFieldManager = customFieldManager;
	}


	// ##########################################################################
	// ACTION LOGIC
	// ##########################################################################

	public String doDefault() {
		// Default view: with no context requested, it falls back to whichever context the set
		// returns first, and which one that is depends on the set's iteration order. With no
		// contexts stored at all, the fields keep their initial values and the page renders empty.
		initPageResources();

		// use first available context if none given
		if (StringUtils.isBlank(context)) {
			Set<String> allContexts = getAllContexts();
			if (!allContexts.isEmpty()) {
				// set context to any context available
				context = allContexts.iterator().next();
			}
		}
		// read configuration only if a context is set
		if (StringUtils.isNotBlank(context)) {
			// Overwrites every form field with the stored setting for this context.
			readConfig(context);
		}
		return "success";
	}

	@Override
	protected String doExecute() {
		// Plain execution renders the same default view.
		return doDefault();
	}

	public String doEdit() {
		// Unlike doDefault, no fallback context is chosen here, so a blank context shows the form
		// with the fields' initial values.
		initPageResources();
		if (StringUtils.isNotBlank(context)) {
			readConfig(context);
		}
		return "input";
	}

	@RequiresXsrfCheck
	@SupportedMethods({RequestMethod.POST})
	public String doSave() {
		// The fields already hold the submitted values at this point, and validation only records
		// errors on the action.
		validateFields();
		if (!getHasErrors()) {
			saveConfig(getContext());
			// On success it redirects to the default view of the context just saved, which then
			// reads the stored values back through readConfig.
			return returnComplete("OTRSIntegrationConfig!default.jspa?context=" + context);
		}

		// On errors readConfig is not called, so the input form shows the values the user
		// submitted together with the field errors.
		initPageResources();
		return "input";
	}

	public String doConfirmDelete() {
		initPageResources();
		// A blank context only adds a message; the delete confirmation view is still returned.
		if (StringUtils.isBlank(context)) {
			addErrorMessage("no context given");
		}

		return "delete";
	}

	@RequiresXsrfCheck
	@SupportedMethods({RequestMethod.POST})
	public String doDelete() {
		if (StringUtils.isNotBlank(context)) {
			// Removes every setting of this context. The redirect carries no context, so doDefault
			// falls back to any remaining context.
			configurationManager.deleteAllSettings(context);
			return returnComplete("OTRSIntegrationConfig!default.jspa");
		}
		addErrorMessage("no context given");
		initPageResources();
		return "delete";
	}

	protected void validateFields() {
		// Blank here also covers whitespace-only input. Each failing field adds an error keyed by
		// its form field name, and getHasErrors in doSave then reports true.
		if (StringUtils.isBlank(context)) {
			addError("context", i18nHelper.getText(ERROR_FIELD_REQUIRED));
		}
		if (StringUtils.isBlank(otrsUrl)) {
			addError("otrsUrl", i18nHelper.getText(ERROR_FIELD_REQUIRED));
		}
		if (StringUtils.isBlank(otrsUserLogin)) {
			addError("otrsUserLogin", i18nHelper.getText(ERROR_FIELD_REQUIRED));
		}
		if (StringUtils.isBlank(otrsPassword)) {
			addError("otrsPassword", i18nHelper.getText(ERROR_FIELD_REQUIRED));
		}
		if (StringUtils.isBlank(dynamicFieldWithJiraKey)) {
			addError("dynamicFieldWithJiraKey", i18nHelper.getText(ERROR_FIELD_REQUIRED));
		}
	}
	
	// ##########################################################################
	// VIEW METHODS
	// ##########################################################################

	public String getContextDisplayName() {
		// Falls back to the raw context id when no existing custom field backs it, and to
		// "unknown" when that id is blank too. For example, a context "customfield_10100" whose
		// field was removed is missing from the drop-down map and is shown as "customfield_10100".
		String displayName = context;
		Map<String, String> contextsForDropDown = getContextsForDropDown();
		if (contextsForDropDown.containsKey(context)) {
			displayName = contextsForDropDown.get(context);
		}

		if (StringUtils.isBlank(displayName)) {
			displayName = "unknown";
		}
		return displayName;
	}

	public Map<String, String> getAvailableFieldsForDropDown() {
		// Maps each id to "Name (id)". Collectors.toMap gives no ordering guarantee, so the
		// TreeSet's sorting is not necessarily kept in the result.
		return getAvailableFields().stream()
				.collect(Collectors.toMap(RenderableField::getId, field -> field.getName() + " (" + field.getId() + ")"));
	}

	/** Returns the text and read-only custom fields not yet used as a context */
	private Set<CustomField> getAvailableFields() {
		// Candidates for new contexts: custom fields whose id is not already a context.
		Set<String> contexts = getAllContexts();
		// The TreeSet orders fields by the CustomField natural ordering, and fields that compare
		// as equal are kept only once.
		Set<CustomField> results = new TreeSet<>();
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();
		for (CustomField field : fields) {
			// skip fields already used as contexts
			if (!contexts.contains(field.getId())) {

				// only text and read-only custom field types are supported
				CustomFieldType<?, ?> customfieldType = field.getCustomFieldType();
				// instanceof also accepts subclasses of these two custom field types.
				if (customfieldType instanceof GenericTextCFType || customfieldType instanceof ReadOnlyCFType) {
					results.add(field);
				}
			}
		}
		LOG.debug("availableFields: " + results);
		return results;
	}

	/** get all configured contexts */
	public Set<String> getAllContexts() {
		// No caching here: each caller asks the configuration manager again.
		return configurationManager.getAllContexts();
	}
	
	public Map<String, String> getContextsForDropDown() {
		Set<String> contexts = getAllContexts();
		Map<String, String> results = new HashMap<>();
		// Contexts whose custom field no longer exists are left out, which is why
		// getContextDisplayName has to handle a missing key.
		for (String item : contexts) {
			CustomField customField = customFieldManager.getCustomFieldObject(item);
			if (customField != null) {
				results.put(item, customField.getName() + " (" + item + ")");
			}
		}
		return results;
	}

	private void readConfig(final String context){
		// List-valued settings below are turned into arrays so that they match the form's array
		// setters.
		otrsUrl = configurationManager.getOtrsUrl(context);
		otrsUrlForLink = configurationManager.getOtrsUrlForLink(context);
		otrsRestWebService = configurationManager.getOtrsRestWebService(context);
		otrsUserLogin = configurationManager.getOtrsUserLogin(context);
		otrsPassword = configurationManager.getOtrsPassword(context);

		dynamicFieldWithJiraKey = configurationManager.getDynamicFieldWithJiraKey(context);
		customFieldWithOtrsQueue = configurationManager.getCustomFieldWithOtrsQueue(context);
		customFieldWithOtrsCustomer = configurationManager.getCustomFieldWithOtrsCustomer(context);

		createOtrsTicketActionAcivated = configurationManager.isCreateOtrsTicketActionAcivated(context);
		createOtrsTicketActionReadOnly = configurationManager.isCreateOtrsTicketActionReadOnly(context);
		otrsCommentWithTimeUnit = configurationManager.isOtrsCommentWithTimeUnit(context);
		otrsCommentWithTimeUnitRequired = configurationManager.isOtrsCommentWithTimeUnitRequired(context);
		otrsSubjectPrefix = configurationManager.getOtrsSubjectPrefix(context);
		jiraProjectFilter = configurationManager.getJiraProjectFilter(context).toArray(new String[0]);
		// Stored user keys become user names, and keys with no matching user are dropped without
		// notice.
		jiraSpecialUsers = getUserNames(configurationManager.getJiraSpecialUsers(context));
		commentEvents = configurationManager.getCommentEvents(context).toArray(new String[0]);
		mappingEvents = configurationManager.getMappingEvents(context).toArray(new String[0]);

		createOtrsTicketActionAllowedGroups = configurationManager.getCreateOtrsTicketActionAllowedGroups(context).toArray(new String[0]);
		createOtrsTicketActionAllowedRoles = configurationManager.getCreateOtrsTicketActionAllowedRoles(context).toArray(new String[0]);
		otrsCommentActionAllowedGroups = configurationManager.getOtrsCommentActionAllowedGroups(context).toArray(new String[0]);
		otrsCommentActionAllowedRoles = configurationManager.getOtrsCommentActionAllowedRoles(context).toArray(new String[0]);
	}

	// Resolves each key through the user manager and keeps the input order, skipping keys that
	// resolve to no user.
	private String[] getUserNames(Collection<String> userKeys) {
		List<String> userNames = new ArrayList<>();
		for (String userKey : userKeys) {
			ApplicationUser user = getUserManager().getUserByKey(userKey);
			if (user != null) {
				userNames.add(user.getName());
			}
		}

		return userNames.toArray(new String[0]);
	}

	// Writes every field, blank ones included, so an optional field left empty on the form
	// replaces the value stored before.
	private void saveConfig(final String context){
		configurationManager.setOtrsUrl(context, otrsUrl);
		configurationManager.setOtrsUrlForLink(context, otrsUrlForLink);
		configurationManager.setOtrsRestWebService(context, otrsRestWebService);
		configurationManager.setOtrsUserLogin(context, otrsUserLogin);
		configurationManager.setOtrsPassword(context, otrsPassword);

		configurationManager.setDynamicFieldWithJiraKey(context, dynamicFieldWithJiraKey);
		configurationManager.setCustomFieldWithOtrsQueue(context, customFieldWithOtrsQueue);
		configurationManager.setCustomFieldWithOtrsCustomer(context, customFieldWithOtrsCustomer);

		configurationManager.setCreateOtrsTicketActionAcivated(context, createOtrsTicketActionAcivated);
		configurationManager.setCreateOtrsTicketActionReadOnly(context, createOtrsTicketActionReadOnly);
		configurationManager.setOtrsCommentWithTimeUnit(context, otrsCommentWithTimeUnit);
		configurationManager.setOtrsCommentWithTimeUnitRequired(context, otrsCommentWithTimeUnitRequired);
		configurationManager.setOtrsSubjectPrefix(context, otrsSubjectPrefix);
		configurationManager.setJiraProjectFilter(context, Arrays.asList(jiraProjectFilter));
		// Names are turned back into keys, and a name with no matching user is silently dropped on
		// save rather than reported as an error.
		configurationManager.setJiraSpecialUsers(context, getUserKeys(jiraSpecialUsers));
		configurationManager.setCommentEvents(context, Arrays.asList(commentEvents));
		configurationManager.setMappingEvents(context, Arrays.asList(mappingEvents));

		configurationManager.setCreateOtrsTicketActionAllowedGroups(context, Arrays.asList(createOtrsTicketActionAllowedGroups));
		configurationManager.setCreateOtrsTicketActionAllowedRoles(context, Arrays.asList(createOtrsTicketActionAllowedRoles));
		configurationManager.setOtrsCommentActionAllowedGroups(context, Arrays.asList(otrsCommentActionAllowedGroups));
		configurationManager.setOtrsCommentActionAllowedRoles(context, Arrays.asList(otrsCommentActionAllowedRoles));

	}

	// Mirror of getUserNames: looks users up by name and collects their keys, skipping names that
	// match no user.
	private List<String> getUserKeys(String[] userNames) {
		List<String> userKeys = new ArrayList<>();
		for (String userName : userNames) {
			ApplicationUser user = getUserManager().getUserByName(userName);
			if (user != null) {
				userKeys.add(user.getKey());
			}
		}
		return userKeys;
	}

	// Turns the selected keys into a comma-separated list of labels. For example, with selectable
	// {"1":"A","2":"B"} and a selection of ["2","9"], the result is "B": key "9" has no label and
	// is skipped. A null selection fails every instanceof check and yields "".
	public String getSelectedElementsForView(Map<String, String> selectableElements, Object selectedElements){

		Collection<String> selectionKeys;
		// selection may be given as array, list or single string
		if (selectedElements instanceof String[]) {
			selectionKeys = Arrays.asList((String[]) selectedElements);
		} else if (selectedElements instanceof List) {
			selectionKeys = (List<String>) selectedElements;
		} else if (selectedElements instanceof String) {
			selectionKeys = Arrays.asList((String) selectedElements);
		} else {
			// fallback
			selectionKeys = Collections.emptyList();
		}

		Collection<String> selectionValues = new ArrayList<>();
		for (String key : selectionKeys) {
			String value = selectableElements.get(key);
			if (StringUtils.isNotBlank(value)) {
				selectionValues.add(value);
			}
		}
		// Joining an empty collection gives an empty string.
		return StringUtils.join(selectionValues, ", ");
	}

	// Static pass-through to StringUtils.isNotBlank, available to callers of the action.
	public static boolean isNotBlank(String value) {
		return StringUtils.isNotBlank(value);
	}
	
	public <T> List<T> arrayAsList(T[] elements) {
		// The returned list is a fixed-size view backed by the given array.
		return Arrays.asList(elements);
	}
	
	public String arrayAsString(String... strings) {
		return StringUtils.join(Arrays.asList(strings), ", ");
	}
	
	public Map<String, String> arrayAsMap(String... strings) {
		// Maps each string to itself in array order, so it can be used wherever a key-to-label map
		// is expected. Duplicate strings collapse into one entry, and a null or empty array gives
		// an empty map.
		Map<String, String> map = new LinkedHashMap<>();
		if (ArrayUtils.isNotEmpty(strings)) {
			for (String string : strings) {
				map.put(string, string);
			}
		}
		return map;
	}

// ##########################################################################
// GETTERS AND SETTERS
// ##########################################################################

	public String getOtrsUrl() {
		return otrsUrl;
	}

	public void setOtrsUrl(final String otrsUrl) {
		this.otrsUrl = otrsUrl;
	}

	public String getOtrsUrlForLink() {
		return otrsUrlForLink;
	}

	public void setOtrsUrlForLink(final String otrsUrlForLink) {
		this.otrsUrlForLink = otrsUrlForLink;
	}

	public String getOtrsRestWebService() {
		return otrsRestWebService;
	}

	public void setOtrsRestWebService(final String otrsRestWebService) {
		this.otrsRestWebService = otrsRestWebService;
	}

	public String getOtrsUserLogin() {
		return otrsUserLogin;
	}

	public void setOtrsUserLogin(final String otrsUserLogin) {
		this.otrsUserLogin = otrsUserLogin;
	}

	public String getOtrsPassword() {
		return otrsPassword;
	}

	public void setOtrsPassword(final String otrsPassword) {
		this.otrsPassword = otrsPassword;
	}

	public String getDynamicFieldWithJiraKey() {
		return dynamicFieldWithJiraKey;
	}

	public void setDynamicFieldWithJiraKey(final String dynamicFieldWithJiraKey) {
		this.dynamicFieldWithJiraKey = dynamicFieldWithJiraKey;
	}

	public String getCustomFieldWithOtrsQueue() {
		return customFieldWithOtrsQueue;
	}

	public void setCustomFieldWithOtrsQueue(final String customFieldWithOtrsQueue) {
		this.customFieldWithOtrsQueue = customFieldWithOtrsQueue;
	}

	public String getCustomFieldWithOtrsCustomer() {
		return customFieldWithOtrsCustomer;
	}

	public void setCustomFieldWithOtrsCustomer(final String customFieldWithOtrsCustomer) {
		this.customFieldWithOtrsCustomer = customFieldWithOtrsCustomer;
	}

	public boolean isCreateOtrsTicketActionAcivated() {
		return createOtrsTicketActionAcivated;
	}

	public void setCreateOtrsTicketActionAcivated(final boolean createOtrsTicketActionAcivated) {
		this.createOtrsTicketActionAcivated = createOtrsTicketActionAcivated;
	}

	public boolean isCreateOtrsTicketActionReadOnly() {
		return createOtrsTicketActionReadOnly;
	}

	public void setCreateOtrsTicketActionReadOnly(final boolean createOtrsTicketActionReadOnly) {
		this.createOtrsTicketActionReadOnly = createOtrsTicketActionReadOnly;
	}

	public boolean isOtrsCommentWithTimeUnit() {
		return otrsCommentWithTimeUnit;
	}

	public void setOtrsCommentWithTimeUnit(final boolean otrsCommentWithTimeUnit) {
		this.otrsCommentWithTimeUnit = otrsCommentWithTimeUnit;
	}

	public boolean isOtrsCommentWithTimeUnitRequired() {
		return otrsCommentWithTimeUnitRequired;
	}

	public void setOtrsCommentWithTimeUnitRequired(final boolean otrsCommentWithTimeUnitRequired) {
		this.otrsCommentWithTimeUnitRequired = otrsCommentWithTimeUnitRequired;
	}

	public String getOtrsSubjectPrefix() {
		return otrsSubjectPrefix;
	}

	public void setOtrsSubjectPrefix(final String otrsSubjectPrefix) {
		this.otrsSubjectPrefix = otrsSubjectPrefix;
	}

	public String[] getJiraProjectFilter() {
		return jiraProjectFilter;
	}

	public void setJiraProjectFilter(final String[] jiraProjectFilter) {
		this.jiraProjectFilter = jiraProjectFilter;
	}

	public String[] getJiraSpecialUsers() {
		return jiraSpecialUsers;
	}

	public void setJiraSpecialUsers(final String[] jiraSpecialUsers) {
		this.jiraSpecialUsers = jiraSpecialUsers;
	}

	public String getSelectedJiraSpecialUsersAsString() {
		// Joins the display names, not the user names, in the order the users were selected.
		return StringUtils.join(getSelectedJiraSpecialUsers().values(), ", ");
	}

	public Map<String, String> getSelectedJiraSpecialUsers() {
		// Derived from jiraSpecialUsers on the first call only, so a later setJiraSpecialUsers on
		// the same instance does not change the cached map.
		if (selectedJiraSpecialUsers == null) {
			selectedJiraSpecialUsers = getUsersAsMap(jiraSpecialUsers);
		}
		return selectedJiraSpecialUsers;
	}

	private Map<String, String> getUsersAsMap(final String... userNames) {
		// A LinkedHashMap keeps the input order. Blank or unknown names are logged and skipped,
		// and a name given twice yields one entry.
		Map<String, String> results = new LinkedHashMap<>();
		if (userNames != null) {
			for (String userName : userNames) {
				ApplicationUser user = null;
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

	public void setCommentEvents(final String[] commentEvents) {
		this.commentEvents = commentEvents;
	}

	public String[] getMappingEvents() {
		return mappingEvents;
	}

	public void setMappingEvents(final String[] mappingEvents) {
		this.mappingEvents = mappingEvents;
	}

	public String[] getCreateOtrsTicketActionAllowedGroups() {
		return createOtrsTicketActionAllowedGroups;
	}

	public void setCreateOtrsTicketActionAllowedGroups(final String[] createOtrsTicketActionAllowedGroups) {
		this.createOtrsTicketActionAllowedGroups = createOtrsTicketActionAllowedGroups;
	}

	public String[] getCreateOtrsTicketActionAllowedRoles() {
		return createOtrsTicketActionAllowedRoles;
	}

	public void setCreateOtrsTicketActionAllowedRoles(final String[] createOtrsTicketActionAllowedRoles) {
		this.createOtrsTicketActionAllowedRoles = createOtrsTicketActionAllowedRoles;
	}

	public String[] getOtrsCommentActionAllowedGroups() {
		return otrsCommentActionAllowedGroups;
	}

	public void setOtrsCommentActionAllowedGroups(final String[] otrsCommentActionAllowedGroups) {
		this.otrsCommentActionAllowedGroups = otrsCommentActionAllowedGroups;
	}

	public String[] getOtrsCommentActionAllowedRoles() {
		return otrsCommentActionAllowedRoles;
	}

	public void setOtrsCommentActionAllowedRoles(final String[] otrsCommentActionAllowedRoles) {
		this.otrsCommentActionAllowedRoles = otrsCommentActionAllowedRoles;
	}

	public String getSelectedTab() {
		return selectedTab;
	}

	public void setSelectedTab(final String selectedTab) {
		this.selectedTab = selectedTab;
	}

	public Map<String, String> getSelectableCustomFields() {
		if (selectableCustomFields == null) {
			selectableCustomFields = new LinkedHashMap<>();
			// The "" key comes first, so the form offers a "None" choice that saves an empty
			// value. Labels show the numeric id, so a field with id "customfield_10100" appears as
			// "Name (10100)".
			selectableCustomFields.put("", "None");
			for (CustomField customfield : customFieldManager.getCustomFieldObjects()) {
				selectableCustomFields.put(customfield.getId(), customfield.getName() + " (" + customfield.getIdAsLong().toString() + ")");
			}
		}
		return selectableCustomFields;
	}

	public Map<String, String> getSelectableProjects() {
		if (selectableProjects == null) {
			selectableProjects = new LinkedHashMap<>();
			for (Project project : projectManager.getProjects()) {
				// Keys are numeric project ids as strings, so selections made from this map hold
				// ids, not project keys.
				selectableProjects.put(project.getId().toString(), project.getName() + " (" + project.getKey() + ")");
			}
		}
		return selectableProjects;
	}

	public Map<String, String> getSelectableEvents() {
		if (selectableEvents == null) {
			selectableEvents = new LinkedHashMap<>();
			for (EventType eventType : eventTypeManager.getEventTypes()) {
				// Event names are translated for the logged-in user, and the cache lasts only for
				// this action instance.
				selectableEvents.put(eventType.getId().toString(), eventType.getTranslatedName(getLoggedInUser()));
			}
		}
		return selectableEvents;
	}

	public Map<String, String> getSelectableRoles() {
		if (selectableRoles == null) {
			selectableRoles = new LinkedHashMap<>();
			for (ProjectRole role : projectRoleManager.getProjectRoles()) {
				// Roles are keyed by their numeric id as a string.
				selectableRoles.put(role.getId().toString(), role.getName());
			}
		}
		return selectableRoles;
	}

// ##########################################################################
// MAPPING METHODS
// ##########################################################################
	
	public List<FieldMapping> getAllMappings(String givenContext) {
		// Takes the context as an argument instead of reading the action's own context field.
		return configurationManager.getAllMappings(givenContext);
	}
	
	public String getNiceJiraFieldName(FieldMapping mapping) {
		// Standard fields resolve through StandardFieldsHelper to their default name, and custom
		// fields to their untranslated name, looked up by name or id. The result is null for a
		// null mapping, an unresolved field, or an unknown field type (which is logged).
		String niceJiraFieldName = null;
		if (mapping != null) {
			if (FieldType.JIRA_STANDARD.equals(mapping.getJiraFieldType())) {
				StandardFieldsHelper.StandardField standardField = FieldUtils.getMatchingStandardField(mapping.getJiraFieldName());
				if (standardField != null) {
					niceJiraFieldName = standardField.getDefaultName();
				}
			} else if (FieldType.JIRA_CUSTOM.equals(mapping.getJiraFieldType())) {
				CustomField customfield = FieldUtils.getCustomFieldByNameOrId(mapping.getJiraFieldName());
				if (customfield != null) {
					niceJiraFieldName = customfield.getUntranslatedName();
				}
			} else {
				LOG.warn("[getNiceJiraFieldName] Invalid field type: " + mapping.getJiraFieldType());
			}
		}
		return niceJiraFieldName;
	}

	public Object getField(final Object object, final String fieldName) {
		// Reads a property by calling its getter reflectively. For example, "jiraFieldName" finds
		// getJiraFieldName, because the match ignores case. Both a missing getter and a failing
		// call produce null; the failure is also logged.
		try {
			Method method = findMethod(object, fieldName);
			if (method == null) {
				return null;
			}
			return method.invoke(object);
		} catch (Exception e) {
			LOG.warn("Error while accessing field {} on object {}", fieldName, object, e);
			return null;
		}
	}

	private Method findMethod(Object object, String fieldName) {
		// Only public methods are searched, inherited ones included. Class.getMethods returns them
		// in no fixed order, so when both getX and isX exist either one may be chosen. A matching
		// method that takes parameters fails at invoke and ends up as null in getField.
		return Arrays.stream(object.getClass().getMethods())
				.filter(method -> StringUtils.equalsAnyIgnoreCase(method.getName(), "get" + fieldName, "is" + fieldName))
				.findFirst()
				.orElse(null);
	}

// ##########################################################################
// DEFAULT FIELD VALUES
// ##########################################################################

	public List<DefaultFieldValue> getDefaultFieldValues(String givenContext) {
		// Delegates to the configuration manager on every call, without caching.
		return configurationManager.getDefaultFieldValues(givenContext);
	}
	
	public String getMissingDefaultFieldValuesForView(String givenContext) {
		// Formats the cached missing-field list through OTRSJson for display.
		return OTRSJson.getFieldNamesForView(getMissingDefaultFieldValues(givenContext));
	}

	/** returns all required OTRS fields without default value */
	public List<OTRSJson.JsonField> getMissingDefaultFieldValues(String givenContext) {
		// The list is built on the first call and returned unchanged afterwards, even when a later
		// call passes a different context.
		if (missingDefaultFieldValues == null) {
			missingDefaultFieldValues = new ArrayList<>();

			// Ticket fields are checked before article fields, so ticket entries come first in the
			// list.
			addMissingDefaultFieldValuesForType(getDefaultFieldValues(givenContext), FieldType.OTRS_TICKET, OTRSJson.Ticket.TICKET_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE, missingDefaultFieldValues);
			addMissingDefaultFieldValuesForType(getDefaultFieldValues(givenContext), FieldType.OTRS_ARTICLE, OTRSJson.Article.ARTICLE_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE, missingDefaultFieldValues);
		}
		return missingDefaultFieldValues;
	}

	private void addMissingDefaultFieldValuesForType(
			List<DefaultFieldValue> currentDefaultFieldValues,
			FieldType fieldType,
			List<OTRSJson.JsonField> allFieldsOfType,
			List<OTRSJson.JsonField> allMissingDefaultFieldValues) {

		// First collects the field names that already have a default value of the given type;
		// defaults of other types are ignored.
		List<String> currentDefaultFieldValuesForType = new ArrayList<>();
		for (DefaultFieldValue defaultFieldValue : currentDefaultFieldValues) {
			if (fieldType.equals(defaultFieldValue.getFieldType())) {
				currentDefaultFieldValuesForType.add(defaultFieldValue.getFieldName());
			}
		}
		for (OTRSJson.JsonField field : allFieldsOfType) {
			// A required field counts as covered if any of its names has a default, compared with
			// exact case. For example, a required field named ["A","B"] with a default stored for
			// "B" is not added; with defaults only for "C", it is added.
			if (field.isRequired() && !CollectionUtils.containsAny(currentDefaultFieldValuesForType, field.getFieldNames())) {
				allMissingDefaultFieldValues.add(field);
			}
		}
	}

}
