package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.GroupSelectorField;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.search.SearchContextImpl;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for reading, writing and looking up Jira custom fields and their options.
 * Managers are fetched from ComponentAccessor on every call.
 */
public class CustomFieldUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CustomFieldUtils.class);

    public static final String CUSTOM_FIELD_PREFIX = "customfield_";

    private CustomFieldUtils() {
    }

    /**
     * Get the custom field's value from an issue by search for custom fields with a name or a field id
     *
     * @param issue
     * @param customFieldNameOrId
     * @return customfield object, may be null
     */
    public static Object getCustomFieldValue(final Issue issue, final String customFieldNameOrId) {
        return FieldUtils.getFieldValueWrapperAsObject(getCustomFieldValueWrapper(issue, customFieldNameOrId));
    }

    /**
     * Get the custom field's value from an issue
     *
     * @param issue
     * @param customField
     * @return customfield object, may be null
     */
    public static Object getCustomFieldValue(final Issue issue, final CustomField customField) {
        return FieldUtils.getFieldValueWrapperAsObject(getCustomFieldValueWrapper(issue, customField));
    }

    /**
     * Get the custom field's value from an issue by search for custom fields with a name or a field id
     *
     * @param issue
     * @param customFieldNameOrId
     * @return customfield object as List of String
     */
    public static List<String> getCustomFieldValueAsListOfString(final Issue issue, final String customFieldNameOrId) {
        return FieldUtils.getFieldValueWrapperAsListOfString(getCustomFieldValueWrapper(issue, customFieldNameOrId));
    }

    /**
     * Get the custom field's value from an issue
     *
     * @param issue
     * @param customField
     * @return customfield object as List of String
     */
    public static List<String> getCustomFieldValueAsListOfString(final Issue issue, final CustomField customField) {
        return FieldUtils.getFieldValueWrapperAsListOfString(getCustomFieldValueWrapper(issue, customField));
    }

    /**
     * Get the custom field's value from an issue by search for custom fields with a name or a field id
     *
     * @param issue
     * @param customFieldNameOrId
     * @return customfield object as String
     */
    public static String getCustomFieldValueAsString(final Issue issue, final String customFieldNameOrId) {
        return FieldUtils.getFieldValueWrapperAsString(getCustomFieldValueWrapper(issue, customFieldNameOrId));
    }

    /**
     * Get the custom field's value from an issue
     *
     * @param issue
     * @param customField
     * @return customfield object as String
     */
    public static String getCustomFieldValueAsString(final Issue issue, final CustomField customField) {
        return FieldUtils.getFieldValueWrapperAsString(getCustomFieldValueWrapper(issue, customField));
    }

    /**
     * Get the custom field's value from an issue by search for custom fields with a name or a field id
     *
     * @param issue
     * @param customFieldNameOrId
     * @return wrapped customfield object
     */
    public static FieldUtils.FieldValueWrapper getCustomFieldValueWrapper(final Issue issue, final String customFieldNameOrId) {
        // An unknown name or id resolves to a null field, so the result is then null as well.
        final CustomField customField = getCustomFieldByNameOrId(customFieldNameOrId);
        return getCustomFieldValueWrapper(issue, customField);
    }

    /**
     * Get the custom field's value from an issue
     *
     * @param issue
     * @param customField
     * @return wrapped customfield object, null if issue, customfield or value are null
     */
    public static FieldUtils.FieldValueWrapper getCustomFieldValueWrapper(final Issue issue, final CustomField customField) {
        FieldUtils.FieldValueWrapper fieldValueWrapper = null;
        if (issue != null && customField != null) {
            final Object value = issue.getCustomFieldValue(customField);
            if (value != null) {
                // Each recognised type sets a different one of the three flags. Group selectors
                // pass all three as false explicitly instead of using the single-argument
                // constructor.
                final CustomFieldType<?, ?> customFieldType = customField.getCustomFieldType();
                if (customFieldType instanceof DateCFType) {
                    fieldValueWrapper = new FieldUtils.FieldValueWrapper(value, true, false, false);
                } else if (customFieldType instanceof DateTimeCFType) {
                    fieldValueWrapper = new FieldUtils.FieldValueWrapper(value, false, true, false);
                } else if (customFieldType instanceof CascadingSelectCFType) {
                    fieldValueWrapper = new FieldUtils.FieldValueWrapper(value, false, false, true);
                } else if (customFieldType instanceof GroupSelectorField) {
                    fieldValueWrapper = new FieldUtils.FieldValueWrapper(value, false, false, false);
                } else {
                    fieldValueWrapper = new FieldUtils.FieldValueWrapper(value);
                }
            }
        }
        return fieldValueWrapper;
    }

    /**
     * Update the customfield with the given value generically
     *
     * @param issue       the issue to update
     * @param customField customfield to update
     * @param value       value to set, possibly null
     */
    public static IssueChangeHolder updateCustomField(final Issue issue, final CustomField customField, final Object value) {
        if (issue == null || customField == null) {
            LOG.warn("[TWXC][updateCustomField] Missing parameter: issue={} customField={}", issue, customField);
            return null;
        }

        // A non-mutable issue can only be compared against its stored value, so it must already
        // exist.
        boolean isMutableIssue = issue instanceof MutableIssue;
        if (!isMutableIssue && issue.getId() == null) {
            LOG.warn("[TWXC][updateCustomField] Can't update a field if the issue is not mutable and has no issue ID yet");
            return null;
        }

        ModifiedValue<?> modifiedValue = null;

        // setCustomFieldValue records the change in the issue's modified fields. That recorded
        // entry is reused as the value to persist.
        if (isMutableIssue) {
            MutableIssue mutableIssue = (MutableIssue) issue;
            mutableIssue.setCustomFieldValue(customField, value);
            modifiedValue = mutableIssue.getModifiedFields().get(customField.getId());
        } else {
            // check if value really changed
            final Object originalValue = issue.getCustomFieldValue(customField);
            // Writes happen only when the value really differs by equals(). A null value replacing
            // a non-null one still counts as a change.
            if (!Objects.equals(originalValue, value)) {
                modifiedValue = new ModifiedValue<>(originalValue, value);
            }
        }

        final IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
        //only update if :
        //1. we have a modified value
        //2. issue has already been created (i.e. has an id)
        if (modifiedValue != null && issue.getId() != null) {
            FieldLayoutItem fieldLayoutItem = FieldUtils.getFieldLayoutItem(issue, customField);
            customField.updateValue(fieldLayoutItem, issue, modifiedValue, changeHolder);
            if (isMutableIssue) {
                // prevent that the updated field still appears in the modified field set
                ((MutableIssue) issue).getModifiedFields().remove(customField.getId());
            }
        }

        // Returns null only for missing parameters or an unsaved non-mutable issue. Otherwise it
        // returns a holder, which is empty if nothing was written.
        return changeHolder;
    }

    /**
     * Parse a String into a value of the custom field's type
     *
     * @param issue       the issue to update
     * @param customField custom field to update
     * @param value       as String
     * @return value in format which can be set as issue's value, null if issue or customfield are null or the value is invalid
     */
    public static Object getSingularObjectFromString(final Issue issue, final CustomField customField, final String value) {
        // The issue argument is checked here but not passed on; parsing depends only on the
        // field's type.
        if (issue == null || customField == null) {
            LOG.warn("[TWXC][getSingularObjectFromString] Missing parameter: issue={} customField={}", issue, customField);
            return null;
        }

        try {
            // Invalid input is logged and returned as null, so callers cannot tell invalid input
            // apart from a parse that legitimately yields null.
            return customField.getCustomFieldType().getSingularObjectFromString(value);
        } catch (final FieldValidationException e) {
            LOG.warn("[TWXC][updateCustomfieldWithString] Could not save value " + value + " in customfield " + customField.getName() + " (" + customField.getId() + ")", e);
            return null;
        }
    }

    /**
     * Get the {@link com.atlassian.jira.issue.fields.CustomField} with a specific customfield name or id
     *
     * @param customfieldNameOrId expected format
     *                            id: customfield_12345 OR 12345
     *                            name of customfield as configured
     * @return customfield, null if couldn't be found
     */
    public static CustomField getCustomFieldByNameOrId(final String customfieldNameOrId) {
        CustomField customField = null;

        // Resolution order is "customfield_" id, then numeric id, then name. Example: "10000"
        // first tries ID 10000, then a field named "10000".
        if (StringUtils.isNotBlank(customfieldNameOrId)) {
            if (StringUtils.startsWith(customfieldNameOrId, CUSTOM_FIELD_PREFIX)) {
                customField = getCustomFieldManager().getCustomFieldObject(customfieldNameOrId);
            } else if (NumberUtils.isDigits(customfieldNameOrId)) {
                // isDigits allows any length. A value beyond the long range makes toLong return
                // its default of 0, so the lookup uses ID 0.
                final Long customFieldId = NumberUtils.toLong(customfieldNameOrId);
                customField = getCustomFieldManager().getCustomFieldObject(customFieldId);
            }

            if (customField == null) {
                customField = getCustomFieldByUntranslatedName(customfieldNameOrId);
            }

            if (customField == null) {
                LOG.warn("[TWXC][getCustomFieldByNameOrId] Customfield with name or ID '{}' does not exist.",
                        customfieldNameOrId);
            }
        } else {
            LOG.debug("[TWXC][getCustomFieldByNameOrId] Can not find customfield without name or ID");
        }

        return customField;
    }

    /**
     * @param customFieldId required format: customfield_12345 OR 12345
     * @return customfield, null if couldn't be found
     */
    public static CustomField getCustomFieldById(final String customFieldId) {
        CustomField customField = null;

        // Unlike getCustomFieldByNameOrId, there is no name fallback here. Null or blank input
        // ends in the warning branch.
        if (StringUtils.startsWith(customFieldId, CUSTOM_FIELD_PREFIX)) {
            customField = getCustomFieldManager().getCustomFieldObject(customFieldId);
        } else if (NumberUtils.isDigits(customFieldId)) {
            customField = getCustomFieldManager().getCustomFieldObject(NumberUtils.toLong(customFieldId));
        } else {
            LOG.warn("[TWXC][getCustomFieldById] '{}' is not a custom field ID.", customFieldId);
        }

        return customField;
    }

    /**
     * Get the {@link com.atlassian.jira.issue.fields.CustomField} with a specified customfield name. If there are more than one field matching the name,
     * the first one is returned.
     *
     * @param customfieldName expected format is the name of a customfield configured in JIRA
     * @return customfield matching the name, null if couldn't be found
     */
    public static CustomField getCustomFieldByUntranslatedName(final String customfieldName) {
        final List<CustomField> customfields = getCustomFieldsByUntranslatedName(customfieldName);

        if (!customfields.isEmpty()) {
            if (customfields.size() > 1) {
                LOG.info("[TWXC][getCustomFieldByUntranslatedName] found more than one customfield with name {} returning the first one", customfieldName);
            }
            // "First" follows the order of getCustomFieldObjects, so which duplicate is returned
            // depends on that order.
            return customfields.iterator().next();
        }

        return null;
    }

    /**
     * Get {@link com.atlassian.jira.issue.fields.CustomField} list with a specified customfield name.
     *
     * @param customfieldName expected format is the name of a customfield configured in JIRA
     * @return customfields matching the name, empty if none could be found
     */
    public static List<CustomField> getCustomFieldsByUntranslatedName(final String customfieldName) {

        final List<CustomField> customfields = new ArrayList<>();
        for (final CustomField customfield : getCustomFields()) {
            // Matching is case-insensitive, either on the name or on the name with its whitespace
            // removed. Example: a field "Due Date" matches "due date" and "DueDate", but the query
            // itself is not stripped, so a field "DueDate" does not match "Due Date".
            if (StringUtils.equalsIgnoreCase(customfield.getUntranslatedName(), customfieldName) ||
                    StringUtils.equalsIgnoreCase(StringUtils.deleteWhitespace(customfield.getUntranslatedName()), customfieldName)) {
                customfields.add(customfield);
            }
        }
        return customfields;
    }

    /**
     * Returns a pair that is never null, but either side may be null. The child is searched only
     * under the matched root, and the first case-insensitive match wins at each level.
     */
    public static Pair<Option, Option> getCascadingSelectOptionsByName(final String rootOptionValue, final String levelOneOptionValue, final CustomField customField,
                                                                       final Long projectId, final String issueTypeId) {

        Option matchingRootOption = null;
        for (final Option rootOption : getOptionsForCustomField(customField, projectId, issueTypeId)) {
            if (StringUtils.equalsIgnoreCase(rootOptionValue, rootOption.getValue())) {
                matchingRootOption = rootOption;
                break;
            }
        }

        Option matchingLevelOneOption = null;
        if (matchingRootOption != null) {
            for (final Option levelOneOption : matchingRootOption.getChildOptions()) {
                if (StringUtils.equalsIgnoreCase(levelOneOptionValue, levelOneOption.getValue())) {
                    matchingLevelOneOption = levelOneOption;
                    break;
                }
            }
        }

        LOG.debug("[TWXC][getCascadingSelectOptionByName] root={} levelOne={}", matchingRootOption, matchingLevelOneOption);
        return Pair.of(matchingRootOption, matchingLevelOneOption);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getCascadingSelectValuesAsListOfString(@Nonnull final Object value) {
        List<String> valuesInList = new ArrayList<>();
        Map<String, Object> map = (Map<String, Object>) value;

        // root option is stored under the null key, child option under "1"
        Option rootOption = (Option) map.get(null);
        if (rootOption != null) {
            valuesInList.add(rootOption.getValue());
            Option childOption = (Option) map.get("1");
            if (childOption != null) {
                valuesInList.add(childOption.getValue());
            }
        }
        return valuesInList;
    }

    public static Option getOptionByName(final String optionValue, final CustomField customField, final Long projectId, final String issueTypeId) {
        return getMatchingOption(optionValue, getOptionsForCustomField(customField, projectId, issueTypeId));
    }

    public static Option getOptionByName(final String optionValue, final CustomField customField, final Issue issue) {
        return getMatchingOption(optionValue, getOptionsForCustomField(customField, issue));
    }

    public static Option getMatchingOption(final String optionValue, final List<Option> options) {
        // The first case-insensitive match wins. A null optionValue matches only an option whose
        // value is null.
        for (final Option option : options) {
            if (StringUtils.equalsIgnoreCase(optionValue, option.getValue())) {
                LOG.trace("[TWXC][getMatchingOption] found matching option: {}", option.getValue());
                return option;
            }
        }
        return null;
    }

    public static List<Option> getOptionsForCustomField(final CustomField customField) {
        FieldConfig fieldConfig = null;
        if (customField != null) {
            // Without an issue, the config is resolved for an empty search context.
            fieldConfig = customField.getReleventConfig(new SearchContextImpl());
        }
        return getOptionsForFieldConfig(fieldConfig);
    }

    public static List<Option> getOptionsForCustomField(final CustomField customField, final Issue issue) {
        FieldConfig fieldConfig = null;
        if (customField != null) {
            fieldConfig = customField.getRelevantConfig(issue);
        }
        return getOptionsForFieldConfig(fieldConfig);
    }

    public static List<Option> getOptionsForCustomField(final CustomField customField, final Long projectId, final String issueTypeId) {
        FieldConfig fieldConfig = null;
        if (customField != null) {
            IssueContextImpl issueContext = new IssueContextImpl(projectId, issueTypeId);
            fieldConfig = customField.getRelevantConfig(issueContext);
        }
        return getOptionsForFieldConfig(fieldConfig);
    }

    public static List<Option> getOptionsForFieldConfig(final FieldConfig fieldConfig) {
        if (fieldConfig != null) {
            // Only root options are returned; child options must be read through getChildOptions.
            Options optionsObj = getOptionsManager().getOptions(fieldConfig);
            return optionsObj.getRootOptions();
        }
        // Returns an empty list, never null, when there is no field or no relevant config.
        return Collections.emptyList();
    }

    public static List<CustomField> getCustomFields() {
        return getCustomFieldManager().getCustomFieldObjects();
    }

    public static List<CustomField> getCustomFieldsWithType(final Class<?>... customFieldTypes) {
        return getCustomFields().stream()
                .filter(customField -> isCustomFieldOfType(customField, customFieldTypes))
                .collect(Collectors.toList());
    }

    private static boolean isCustomFieldOfType(final CustomField customField, final Class<?>... customFieldTypes) {
        // Passing no types selects nothing, so getCustomFieldsWithType then returns an empty list.
        if (ArrayUtils.isEmpty(customFieldTypes)) {
            return false;
        }
        // isAssignableFrom also accepts subclasses, so a base type matches every field type
        // derived from it.
        return Arrays.stream(customFieldTypes)
                .anyMatch(customFieldType -> customFieldType.isAssignableFrom(customField.getCustomFieldType().getClass()));
    }

    public static boolean isMultiValueCustomField(final String customfieldNameOrId) {
        return isMultiValueCustomField(getCustomFieldByNameOrId(customfieldNameOrId));
    }

    public static boolean isMultiValueCustomField(CustomField customField) {
        if (customField == null) {
            return false;
        }

        CustomFieldType<?, ?> fieldType = customField.getCustomFieldType();
        // Only types extending AbstractMultiCFType count as multi-value. An unknown or null field
        // is reported as single-value.
        return (fieldType instanceof AbstractMultiCFType);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return ComponentAccessor.getCustomFieldManager();
    }

    public static OptionsManager getOptionsManager() {
        return ComponentAccessor.getOptionsManager();
    }
}
