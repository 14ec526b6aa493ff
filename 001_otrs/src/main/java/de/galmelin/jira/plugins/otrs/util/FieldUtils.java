package de.galmelin.jira.plugins.otrs.util;

import static de.galmelin.jira.plugins.otrs.util.DateTimeUtils.getAsJiraDate;
import static de.galmelin.jira.plugins.otrs.util.DateTimeUtils.getAsJiraDateTime;
import static org.apache.commons.lang3.StringUtils.deleteWhitespace;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper.StandardField;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper.StandardFieldEnum;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Static helpers to look up standard and custom fields by name or ID, read their values from an
 * issue, and render those values as strings.
 */
public class FieldUtils {
	private static final Logger LOG = Logger.getLogger(FieldUtils.class);
	
	private static final String CUSTOM_FIELD_PREFIX = "customfield_";
	/**
	 * Separator used when a list of values is joined into one string.
	 */
	private static final String LIST_SEPARATOR = ", ";

	private static final StandardFieldsHelper STANDARD_FIELDS_HELPER = new StandardFieldsHelper();

	private FieldUtils() {
		super();
	}
	
	/**
	 * A null issue or a null field only logs a warning. Nothing is thrown and nothing is changed.
	 */
	public static void updateCustomfield(Issue issue, Object value, CustomField customfield) {
		if (issue != null) {
			if (customfield != null) {
				IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
				
				// store the value, then set it on the object
				ModifiedValue<?> modifiedValue = new ModifiedValue(issue.getCustomFieldValue(customfield), value);
				// The old value is read before the update so that the ModifiedValue carries both
				// the previous and the new value. The field layout item is passed as null. The
				// change holder is local and is dropped after the call.
				customfield.updateValue(null, issue, modifiedValue, changeHolder);

			    // updateValue writes through the custom field. Setting the value on a MutableIssue
			    // as well keeps this object in step, so later reads from it see the new value. A
			    // plain Issue gets only the stored update.
			    if (issue instanceof MutableIssue) {
			        MutableIssue mutableIssue = (MutableIssue) issue;
			        mutableIssue.setCustomFieldValue(customfield, value);
			    }
			} else {
				LOG.warn("[updateCustomfield] Can't update a customfield value without a customfield, issue: " + issue.getKey());
			}
		} else {
			LOG.warn("[updateCustomfield] Can't update a customfield value without an issue.");
		}
	}
	
	// ----- get value of standard or custom field -------------
	
	/**
	 * Return the value for the given field name or ID
	 * 
	 * @param issue to get the value from
	 * @param fieldNameOrId name or ID of the field to get the value for
	 * @return the value of the requested field or null if none is found
	 */
	public static Object getFieldValue(Issue issue, String fieldNameOrId) {
		FieldValueWrapper valueWrapper = getFieldValueWrapper(issue, fieldNameOrId);
		return getFieldValueWrapperAsObject(valueWrapper);
	}
	
	/**
	 * Return the value for the given field name or ID as a List of Strings
	 * 
	 * @param issue to get the value from
	 * @param fieldNameOrId name or ID of the field to get the value for
	 * @return the value of the requested field as a list of strings
	 */
	public static List<String> getFieldValueAsListOfString(Issue issue, String fieldNameOrId) {
		FieldValueWrapper valueWrapper = getFieldValueWrapper(issue, fieldNameOrId);
		return getFieldValueWrapperAsListOfString(valueWrapper);
	}
	
	/**
	 * Return the value for the given field name or ID as a String
	 * 
	 * @param issue to get the value from
	 * @param fieldNameOrId name or ID of the field to get the value for
	 * @return the value of the requested field as a String
	 */
	public static String getFieldValueAsString(Issue issue, String fieldNameOrId) {
		FieldValueWrapper valueWrapper = getFieldValueWrapper(issue, fieldNameOrId);
		return getFieldValueWrapperAsString(valueWrapper);
	}
	
	/**
	 * Return the value wrapper for the given field name or ID if the issue and fieldNameOrId are not blank, null otherwise
	 * 
	 * @param issue to get the value from
	 * @param fieldNameOrId name or ID of the field to get the value for
	 * @return a value wrapper for the requested field or null if none is found
	 */
	public static FieldValueWrapper getFieldValueWrapper(Issue issue, String fieldNameOrId) {
		FieldValueWrapper fieldValueWrapper = null;
		// A null issue or a blank name gives null and a warning.
		if (issue != null && StringUtils.isNotBlank(fieldNameOrId)) {
			// Standard fields take precedence, so a custom field named like a standard field is
			// never reached by this method.
			if (isStandardField(fieldNameOrId)) {
				fieldValueWrapper = getStandardFieldValueWrapper(issue, fieldNameOrId);
			} else {
				fieldValueWrapper = getCustomFieldValueWrapper(issue, fieldNameOrId);
			}
		} else {
			LOG.warn("[getFieldValueWrapper] Missing parameter: issue=" + issue + " fieldName=" + fieldNameOrId);
		}
		return fieldValueWrapper;
	}
	
	/**
	 * Converts the value of the custom field to a string
	 * 
	 * @param issue that the value will be retrieved from
	 * @param customFieldNameOrId custom field for which the value will be retrieved
	 * @return a string representation of the value of the custom field
	 */
	public static String getCustomFieldValueAsString(Issue issue, String customFieldNameOrId) {
		FieldValueWrapper fieldValueWrapper = getCustomFieldValueWrapper(issue, customFieldNameOrId);
		return getFieldValueWrapperAsString(fieldValueWrapper);
	}
	
	public static FieldValueWrapper getCustomFieldValueWrapper(Issue issue, String customFieldNameOrId) {
		FieldValueWrapper fieldValueWrapper = null;
		CustomField customField = getCustomFieldByNameOrId(customFieldNameOrId);
		if (customField != null) {
			// The issue must not be null once the field resolves. Only getFieldValueWrapper checks
			// it.
			Object value = issue.getCustomFieldValue(customField);
			// A field with no value gives a null wrapper, so string callers receive null rather
			// than "".
			if (value != null) {
				CustomFieldType<?, ?> customFieldType = customField.getCustomFieldType();
				// Exactly one flag is set per type. The flag decides how
				// getFieldValueWrapperAsListOfString renders the value.
				if (customFieldType instanceof DateCFType) {
					fieldValueWrapper = new FieldValueWrapper(value, true, false, false);
				} else if (customFieldType instanceof DateTimeCFType) {
					fieldValueWrapper = new FieldValueWrapper(value, false, true, false);
				} else if (customFieldType instanceof CascadingSelectCFType) {
					fieldValueWrapper = new FieldValueWrapper(value, false, false, true);
				} else {
					fieldValueWrapper = new FieldValueWrapper(value);
				}
			}
		}
	
		return fieldValueWrapper;
	}
	
	/**
	 * Try to retrieve the standard field value from the issue
	 * 
	 * @param issue to get the value from
	 * @param fieldNameOrId name or ID of the field to get the value for
	 * @return a corresponding standard field value if one is found for the given name or ID
	 */
	public static String getStandardFieldValueAsString(Issue issue, String fieldNameOrId) {
		return getFieldValueWrapperAsString(getStandardFieldValueWrapper(issue, fieldNameOrId));
	}
	
	public static FieldValueWrapper getStandardFieldValueWrapper(Issue issue, String fieldNameOrId) {
		StandardFieldEnum field = getStandardFieldEnum(fieldNameOrId);
		// A name or ID that does not match a standard field gives null.
		if (field == null) {
			LOG.warn("[getStandardFieldValueWrapper] Not a standard field: " + fieldNameOrId);
			return null;
		}
		
		FieldValueWrapper wrappedValue = null;

		// DUEDATE is rendered as a date only. CREATED, UPDATED and RESOLUTIONDATE are rendered
		// with time. SECURITYLEVEL yields the level ID, not a level object. Enum constants not
		// listed here fall to default and give null.
		switch (field) {
		case AFFECTEDVERSIONS:
			wrappedValue = new FieldValueWrapper(issue.getAffectedVersions());
			break;
		case ASSIGNEE:
			wrappedValue = new FieldValueWrapper(issue.getAssignee());
			break;
		case COMPONENTS:
			wrappedValue = new FieldValueWrapper(issue.getComponents());
			break;
		case CREATED:
			wrappedValue = new FieldValueWrapper(issue.getCreated(), false, true, false);
			break;
		case CREATOR:
			wrappedValue = new FieldValueWrapper(issue.getCreator());
			break;
		case DESCRIPTION:
			wrappedValue = new FieldValueWrapper(issue.getDescription());
			break;
		case DUEDATE:
			wrappedValue = new FieldValueWrapper(issue.getDueDate(), true, false, false);
			break;
		case ENVIRONMENT:
			wrappedValue = new FieldValueWrapper(issue.getEnvironment());
			break;
		case ESTIMATE:
			wrappedValue = new FieldValueWrapper(issue.getEstimate());
			break;
		case FIXVERSIONS:
			wrappedValue = new FieldValueWrapper(issue.getFixVersions());
			break;
		case ID:
			wrappedValue = new FieldValueWrapper(issue.getId());
			break;
		case ISSUETYPE:
			wrappedValue = new FieldValueWrapper(issue.getIssueType());
			break;
		case ISSUEKEY:
			wrappedValue = new FieldValueWrapper(issue.getKey());
			break;
		case LABELS:
			wrappedValue = new FieldValueWrapper(issue.getLabels());
			break;
		case ORIGINALESTIMATE:
			wrappedValue = new FieldValueWrapper(issue.getOriginalEstimate());
			break;
		case PRIORITY:
			wrappedValue = new FieldValueWrapper(issue.getPriority());
			break;
		case PROJECT:
			wrappedValue = new FieldValueWrapper(issue.getProjectObject());
			break;
		case REPORTER:
			wrappedValue = new FieldValueWrapper(issue.getReporter());
			break;
		case RESOLUTION:
			wrappedValue = new FieldValueWrapper(issue.getResolution());
			break;
		case RESOLUTIONDATE:
			wrappedValue = new FieldValueWrapper(issue.getResolutionDate(), false, true, false);
			break;
		case SECURITYLEVEL:
			wrappedValue = new FieldValueWrapper(issue.getSecurityLevelId());
			break;
		case STATUS:
			wrappedValue = new FieldValueWrapper(issue.getStatus());
			break;
		case SUMMARY:
			wrappedValue = new FieldValueWrapper(issue.getSummary());
			break;
		case TIMESPENT:
			wrappedValue = new FieldValueWrapper(issue.getTimeSpent());
			break;
		case UPDATED:
			wrappedValue = new FieldValueWrapper(issue.getUpdated(), false, true, false);
			break;
		case VOTES:
			wrappedValue = new FieldValueWrapper(issue.getVotes());
			break;
		case WATCHES:
			wrappedValue = new FieldValueWrapper(issue.getWatches());
			break;
		default:
			wrappedValue = null;
		}

		return wrappedValue;
	}
	
	public static Object getFieldValueWrapperAsObject(FieldValueWrapper valueWrapper) {
		return valueWrapper == null ? null : valueWrapper.getValue();
	}
	
	public static String getFieldValueWrapperAsString(FieldValueWrapper valueWrapper) {
		return getCollectionAsSingleString(getFieldValueWrapperAsListOfString(valueWrapper));
	}
	
	public static List<String> getFieldValueWrapperAsListOfString(FieldValueWrapper valueWrapper) {
		List<String> value = null;
		Object objectToBeCast = getFieldValueWrapperAsObject(valueWrapper);
		if (objectToBeCast == null) {
			value = null;
		} else if (valueWrapper.isDate()) {
			// The date flags assume the value is a java.util.Date. Any other type fails the cast.
			value = inList(getAsJiraDate((Date) objectToBeCast));
		} else if (valueWrapper.isDateTime()) {
			value = inList(getAsJiraDateTime((Date) objectToBeCast));
		} else if (valueWrapper.isCascadingSelect()) {
			value = inList(getCascadingSelectValueAsString(objectToBeCast));
		} else {
			// The fallback handles maps, collections and single objects. Null entries are dropped.
			value = getObjectAsListOfString(objectToBeCast);
		}
		return value;
	}
	
	@SuppressWarnings("unchecked")
	private static String getCascadingSelectValueAsString(Object objectToBeCast) {
		// Only handles the root (key null) and the first child level (key "1")
		// The value must be a Map keyed by level. The null key holds the parent option and "1"
		// holds the first child. Deeper levels are ignored. A missing level becomes the literal
		// text "null" through string concatenation.
		Map<String, Object> params = (Map<String, Object>)objectToBeCast;
		Option parent = (Option)params.get(null);
		Option child = (Option)params.get("1");
		String value = parent + ":" + child;
		LOG.debug("[getCascadingSelectValueAsString] value=" + value);
		return value;
	}
	
	private static String getCollectionAsSingleString(Collection<String> objectToBePrinted) {
		// StringUtils.join returns null for a null list and "" for an empty one. For example,
		// ["a", "b"] gives "a, b".
		return StringUtils.join(objectToBePrinted, LIST_SEPARATOR);
	}

	private static List<String> inList(String line) {
		List<String> list;
		// A null line gives null rather than an empty list, so a missing value stays null through
		// the string conversion.
		if (line == null) {
			list = null;
		} else {
			list = new ArrayList<String>();
			list.add(line);
		}
		return list;
	}

	/**
	 * Returns a list containing all items, in case the object is a Collection, 
	 * or the objectToBeCast wrapped in a list if it is just a single item
	 * 
	 * @param objectToBeCast
	 * @return a list of the objectToBeCast if it is no Collection
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getObjectAsListOfString(final Object objectToBeCast) {
		LOG.debug("[getObjectAsListOfString] objectToBeCast=" + objectToBeCast);
		List<String> list;
		if (objectToBeCast == null) {
			list = null;
		} else if (objectToBeCast instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>)objectToBeCast;
			list = getMapAsListOfString(map);
		} else if (objectToBeCast instanceof Collection) {
			Collection<Object> collection = (Collection<Object>) objectToBeCast;
			list = getCollectionAsListOfString(collection);
		} else {
			list = inList(getSingleObjectAsString(objectToBeCast));
		}
		
		LOG.debug("[getObjectAsListOfString] value=" + getCollectionAsSingleString(list));
		return list;
	}

	private static List<String> getMapAsListOfString(Map<Object, Object> map) {
		List<String> listOfStrings = null;
		// An empty or null map gives null, while an empty collection gives an empty list. As a
		// string these become null and "" respectively.
		if (map != null && map.size() > 0) {
			listOfStrings = new ArrayList<String>();
			for (Entry<Object, Object> entry : map.entrySet()) {
				String value = getSingleObjectAsString(entry.getValue());
				if (value != null) {
					listOfStrings.add(value);
				}
			}
		}
		return listOfStrings;
	}
	
	private static List<String> getCollectionAsListOfString(Collection<?> collection) {
		List<String> listOfStrings = null;
		if (collection != null) {
			listOfStrings = new ArrayList<String>();
			for (Object item : collection) {
				String value = getSingleObjectAsString(item);
				// Null items and items that render to null are skipped, so the list can be shorter
				// than the collection.
				if (value != null) {
					listOfStrings.add(value);
				}
			}
		}
		return listOfStrings;
	}

	private static String getSingleObjectAsString(Object objectToBeCast) {
		String value;
		if (objectToBeCast == null) {
			value = null;
		} else if (objectToBeCast instanceof String) {
			value = (String) objectToBeCast;
		} else if (objectToBeCast instanceof Date) {
			Date date = (Date) objectToBeCast;
			value = getAsJiraDateTime(date);
		} else {
			LOG.debug("[getSingleObjectAsString] handling class: " + objectToBeCast.getClass());
			// For objects other than String and Date, getName() is preferred and toString() is the
			// fallback.
			value = getNameOfObject(objectToBeCast);
			if (value == null) {
				value = objectToBeCast.toString();
			}
		}
		return value;
	}

	/**
	 * @param objectToBeCast - not null
	 * @return the string representation of the getName() return value
	 * if it has an accessor to getName() and return value is not null
	 * else null
	 */
	private static String getNameOfObject(final Object objectToBeCast) {
		String value = null;
		try {
			final Method getNameMethod = objectToBeCast.getClass().getMethod("getName");
			// A public getName() can live in a class that is not public. Invoking it reflectively
			// without setAccessible can throw IllegalAccessException, and that would hide the
			// name.
			getNameMethod.setAccessible(true);
			final Object name = getNameMethod.invoke(objectToBeCast);
			value = name == null ? null : String.valueOf(name);
		} catch (Exception e) {
			LOG.debug("[getNameOfObject] Could not find methode getName() for " + objectToBeCast);
			LOG.trace("[getNameOfObject] Full error", e);
		}
		return value;
	}

	// ----- Handling of standard fields --------------------------
	
	public static List<StandardField> getAllStandardFields() {
		return STANDARD_FIELDS_HELPER.getAllStandardFields();
	}
	
	public static StandardField getMatchingStandardField(String standardFieldNameOrId) {
		return STANDARD_FIELDS_HELPER.getMatchingStandardField(standardFieldNameOrId);
	}
	
	public static boolean isStandardField(String fieldNameOrId) {
	    return STANDARD_FIELDS_HELPER.isStandardField(fieldNameOrId);
	}
	
	public static StandardFieldEnum getStandardFieldEnum(String fieldNameOrId) {
		StandardFieldEnum fieldEnum = null;
		StandardField field = getMatchingStandardField(fieldNameOrId);
		if (field != null) {
			fieldEnum = field.getStandardFieldEnum();
		}
		return fieldEnum;
	}
	
	public static Field getStandardFieldByNameOrId(String fieldNameOrId) {
		Field field = null;
		StandardField matchingStandardField = FieldUtils.getMatchingStandardField(fieldNameOrId);
		if (matchingStandardField != null) {
			field = matchingStandardField.getJiraField();
		}
		return field;
	}
	
	// ----- Handling of custom fields --------------------------
	
	public static CustomField getCustomFieldByNameOrId(String customfieldNameOrId) {
		CustomField customField = null;
		if (StringUtils.isNotBlank(customfieldNameOrId)) {
			// There are three ways in. "customfield_10010" is looked up by string ID, "10010" by
			// numeric ID, and anything else by name. If an ID lookup finds nothing, the name
			// lookup still runs.
			if (StringUtils.startsWith(customfieldNameOrId, CUSTOM_FIELD_PREFIX)) {
				customField = getCustomFieldManager().getCustomFieldObject(customfieldNameOrId);
			} else if (NumberUtils.isDigits(customfieldNameOrId)) {
				// isDigits rules out signs and decimals. A digit string beyond the long range
				// still makes toLong return its default of 0.
				Long customFieldId = NumberUtils.toLong(customfieldNameOrId);
				customField = getCustomFieldManager().getCustomFieldObject(customFieldId);
			}

			if (customField == null) {
				// Last possibility is to find it by name
				customField = getCustomFieldByUntranslatedName(customfieldNameOrId);
			}

			if (customField == null) {
				LOG.warn("[getCustomFieldByNameOrId] Customfield with name or ID '" + customfieldNameOrId + "' does not exist.");
			}
		} else {
			LOG.debug("[getCustomFieldByNameOrId] Can not find customfield without name or ID");
		}
		return customField;
	}
	
	public static CustomField getCustomFieldByUntranslatedName(String customfieldName) {
		List<CustomField> customfields = getCustomFieldsByUntranslatedName(customfieldName);
		if (!customfields.isEmpty()) {
			// Duplicate names are not an error. The first field in the manager's order is used.
			if (customfields.size() > 1) {
				LOG.info("[getCustomFieldByUntranslatedName] found more than one customfield with name " + customfieldName + " returning the first one");
			}
			return customfields.iterator().next();
		}
		return null;
	}
	
	public static List<CustomField> getCustomFieldsByUntranslatedName(String customfieldName) {
		List<CustomField> customfields = new ArrayList<CustomField>();
		for (CustomField customfield : getCustomFieldManager().getCustomFieldObjects()) {
				// The match ignores case. It compares the field name as is, and with the field
				// name's whitespace removed. For example, "customer id" and "CustomerID" both
				// match a field named "Customer Id". Whitespace in the argument is kept.
				if (StringUtils.equalsIgnoreCase(customfield.getUntranslatedName(), customfieldName)
					|| StringUtils.equalsIgnoreCase(deleteWhitespace(customfield.getUntranslatedName()), customfieldName)) {
					customfields.add(customfield);
				}
		}
		return customfields;
	}
	
	// ----- Methods common to standard and custom fields ----------
	
	public static Field getFieldByNameOrId(String fieldNameOrId) {
		Field field = null;
		if (StringUtils.isNotBlank(fieldNameOrId)) {
			// As in getFieldValueWrapper, standard fields are tried first and custom fields only
			// as a fallback.
			field = getStandardFieldByNameOrId(fieldNameOrId);
			if (field == null) {
				field = getCustomFieldByNameOrId(fieldNameOrId);
			}
		} else {
			LOG.debug("[getFieldByNameOrId] Can not find field without name or ID");
		}
		return field;
	}
 
    public static Pair<Option, Option> getCascadingSelectOptionByName(String level0Value, String level1Value, CustomField customField, Long projectId, String issueTypeId) {
        Option levelZeroOption = null;
        // The first root option whose value matches ignoring case is used. Children are searched
        // only under that parent. Either side of the Pair can be null, and if the parent is null
        // the child is null too.
        for (Option option : getOptionsForCustomField(customField, projectId, issueTypeId)) {
            if (StringUtils.equalsIgnoreCase(level0Value, option.getValue())) {
                levelZeroOption = option;
                break;
            }
        }
        Option levelOneOption = null;
        if (levelZeroOption != null) {
            for (Option option : levelZeroOption.getChildOptions()) {
                if (StringUtils.equalsIgnoreCase(level1Value, option.getValue())) {
                    levelOneOption = option;
                    break;
                }
            }
        }
        LOG.debug("[getCascadingSelectOptionByName] root=" + levelZeroOption + " levelOne=" + levelOneOption);
        return Pair.of(levelZeroOption, levelOneOption);
    }

	public static Option getOptionByName(String optionName, CustomField customField, Long projectId, String issueTypeId) {
		List<Option> availableOptions = getOptionsForCustomField(customField, projectId, issueTypeId);
		return getMatchingOption(optionName, availableOptions);
	}
	
	public static Option getOptionByName(String optionName, CustomField customField, Issue issue) {
		List<Option> availableOptions = getOptionsForCustomField(customField, issue);
		return getMatchingOption(optionName, availableOptions);
	}
	
	public static Option getMatchingOption(String optionName, List<Option> availableOptions) {
		for (Option option : availableOptions) {
			// The first option matching ignoring case wins. Only root options are passed in by the
			// getOptionByName overloads.
			if (StringUtils.equalsIgnoreCase(optionName, option.getValue())) {
				LOG.debug("[getMatchingOption] found matching option: " + option.getValue());
				return option;
			}
		}
		return null;
	}

	/**
	 * Returns the list of available options for the custom field and the issue in question
	 * 
	 * @param customField
	 * @param issue 
	 * @return list of available options
	 */
	public static List<Option> getOptionsForCustomField(CustomField customField, Issue issue) {
		FieldConfig fieldconfig = null;
		if (customField != null) {
			// getRelevantConfig can return null when no field context applies to the issue. That
			// case gives an empty list.
			fieldconfig = customField.getRelevantConfig(issue);
		}
		return getOptionsForFieldConfig(fieldconfig);
	}
	
	/**
	 * Returns the list of available options for the custom field in the given project and issue type context
	 * 
	 * @param customField
	 * @param projectId
	 * @param issueTypeId
	 * @return list of available options
	 */
	public static List<Option> getOptionsForCustomField(CustomField customField, Long projectId, String issueTypeId) {	
		FieldConfig fieldconfig = null;
		if (customField != null) {
			IssueContextImpl issueContext = new IssueContextImpl(projectId, issueTypeId);
			fieldconfig = customField.getRelevantConfig(issueContext);
		} 
		return getOptionsForFieldConfig(fieldconfig);
	}

	/**
	 * Returns the list of available options for the field configuration
	 * 
	 * @param fieldconfig
	 * @return list of available options
	 */
	public static List<Option> getOptionsForFieldConfig(FieldConfig fieldconfig) {
		// A null config gives an immutable empty list, so callers must not add to the result.
		if (fieldconfig != null) {
			Options optionsObj = getOptionsManager().getOptions(fieldconfig);
			// Only root options are returned. Child options are reached through getChildOptions().
			return optionsObj.getRootOptions();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Components are fetched from ComponentAccessor on every call rather than cached.
	 */
	public static CustomFieldManager getCustomFieldManager() {
		return ComponentAccessor.getCustomFieldManager();
	}
	
	public static FieldManager getFieldManager() {
		return ComponentAccessor.getFieldManager();
	}
	
	public static OptionsManager getOptionsManager() {
		return ComponentAccessor.getOptionsManager();
	}
	
	// ----- Wrapper class to be able to determine the field type-----------

	public static class FieldValueWrapper {

		private final Object value;
		private final boolean isDate;
		private final boolean isDateTime;
		private final boolean isCascadingSelect;
		
		/**
		 * With no flags set, the value gets the generic rendering: map values, collection items,
		 * or a single object.
		 */
		public FieldValueWrapper(Object value) {
			this.value = value;
			this.isDate = false;
			this.isDateTime = false;
			this.isCascadingSelect = false;
		}
		
		public FieldValueWrapper(Object value, boolean isDate, boolean isDateTime, boolean isCascadingSelect) {
			this.value = value;
			this.isDate = isDate;
			this.isDateTime = isDateTime;
			this.isCascadingSelect = isCascadingSelect;
		}
		
		public Object getValue() {
			return value;
		}

		public boolean isDate() {
			return isDate;
		}

		public boolean isDateTime() {
			return isDateTime;
		}
		
		public boolean isCascadingSelect() {
			return isCascadingSelect;
		}
	}
}
