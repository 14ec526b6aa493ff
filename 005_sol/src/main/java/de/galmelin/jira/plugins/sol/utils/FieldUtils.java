package de.galmelin.jira.plugins.sol.utils;

import static de.galmelin.jira.plugins.sol.utils.DateTimeUtils.formatAsJiraDate;
import static de.galmelin.jira.plugins.sol.utils.DateTimeUtils.formatAsJiraDateTime;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;

import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper.StandardField;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper.StandardFieldEnum;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.Action;

public class FieldUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FieldUtils.class);
    private static final String LIST_SEPARATOR = ", ";
    private static final StandardFieldsHelper STANDARD_FIELDS_HELPER = new StandardFieldsHelper();

    private FieldUtils() {
    }

    /**
     * Get the field value, converted into a nice String suitable for a simple view of the field.
     *
     * @param issue     The issue which the field is on
     * @param fieldName The name or id of the field.
     * @param action    Action for JIRA intern
     * @return a nice String representation of the field in {@link OrderableField#getViewHtml(FieldLayoutItem, Action, Issue)} format or <code>null</code>
     */
    public static String getViewHtml(final Issue issue, final String fieldName, final Action action) {
        final String viewHtml;
        try {
            final StandardFieldsHelper.StandardField standardField = getMatchingStandardField(fieldName);
            if (standardField != null) {
                final Field field = standardField.getJiraField();
                // The OrderableField check must come before NavigableField because a field can
                // implement both, and the orderable path is the one that renders with the issue's
                // field layout. Fields that are neither fall back to the plain value of their
                // enum.
                if (field instanceof OrderableField) {
                    viewHtml = getViewHtml(issue, (OrderableField<?>) field, action);
                } else if (field instanceof NavigableField) {
                    viewHtml = getColumnViewHtml(issue, (NavigableField) field, false);
                } else {
                    viewHtml = getStandardFieldValueForEnum(issue, standardField.getStandardFieldEnum());
                }
            } else {
                final CustomField customField = CustomFieldUtils.getCustomFieldByNameOrId(fieldName);
                viewHtml = getViewHtml(issue, customField, action);
            }
        } catch (final Exception e) {
            // Any failure while rendering, including a missing custom field, falls back to the
            // plain string value, so callers get text rather than an exception. The full stack
            // trace is only logged at trace level.
            LOG.debug("[TWXC]There was a problem getting the view HTML for the field {}", fieldName);
            LOG.trace("[TWXC]Full error", e);
            return getFieldValueAsString(issue, fieldName);
        }
        return viewHtml;
    }

    /**
     * This returns null only for a null field. If the layout lookup fails, getViewHtml is still
     * called, with a null FieldLayoutItem.
     */
    public static String getViewHtml(final Issue issue, final OrderableField<?> orderableField, final Action action) {
        if (orderableField != null) {
            final FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(issue, orderableField);
            return orderableField.getViewHtml(fieldLayoutItem, action, issue);
        }
        return null;
    }

    /**
     * This is the column counterpart of getViewHtml, with the same fallback to the plain string
     * value on any exception.
     */
    public static String getColumnViewHtml(final Issue issue, final String fieldName, final boolean isExcelView) {
        final String viewHtml;
        try {
            final StandardFieldsHelper.StandardField standardField = getMatchingStandardField(fieldName);
            if (standardField != null) {
                final Field field = standardField.getJiraField();
                if (field instanceof NavigableField) {
                    viewHtml = getColumnViewHtml(issue, ((NavigableField) field), isExcelView);
                } else {
                    viewHtml = getStandardFieldValueForEnum(issue, standardField.getStandardFieldEnum());
                }
            } else {
                final CustomField customField = CustomFieldUtils.getCustomFieldByNameOrId(fieldName);
                viewHtml = getColumnViewHtml(issue, customField, isExcelView);
            }
        } catch (final Exception e) {
            LOG.debug("[TWXC]There was a problem getting the column view HTML for the field {}", fieldName);
            LOG.debug("[TWXC]Full error", e);
            return getFieldValueAsString(issue, fieldName);
        }
        return viewHtml;
    }

    /**
     * Get the column view html for a {@link NavigableField}
     * This method supports custom 'isExcelView' - setting.
     *
     * @param issue         the issue the field is on
     * @param navigableField the field to render
     * @param isExcelView    true if MS Excel View is active else false
     * @return the column view html for a {@link NavigableField}
     * @see NavigableField#getColumnViewHtml(com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem, java.util.Map, com.atlassian.jira.issue.Issue)
     */
    public static String getColumnViewHtml(final Issue issue, final NavigableField navigableField, final boolean isExcelView) {
        if (navigableField != null) {
            FieldLayoutItem fieldLayoutItem = null;
            if (navigableField instanceof OrderableField) {
                fieldLayoutItem = getFieldLayoutItem(issue, (OrderableField) navigableField);
            }
            final Map<String, Object> displayParams = new HashMap<>();
            // The "excel_view" key is only added when it is requested. Otherwise the display
            // parameters map is empty, not absent.
            if (isExcelView) {
                displayParams.put("excel_view", Boolean.TRUE);
            }
            return navigableField.getColumnViewHtml(fieldLayoutItem, displayParams, issue);
        }
        return null;
    }

    public static Object getFieldValue(final Issue issue, final String fieldName) {
        return getFieldValueWrapperAsObject(getFieldValueWrapper(issue, fieldName));
    }

    public static List<String> getFieldValueAsListOfString(final Issue issue, final String fieldName) {
        return getFieldValueWrapperAsListOfString(getFieldValueWrapper(issue, fieldName));
    }

    public static String getFieldValueAsString(final Issue issue, final String fieldName) {
        return getFieldValueWrapperAsString(getFieldValueWrapper(issue, fieldName));
    }

    /**
     * This returns null for a null issue or a blank name. Standard fields take precedence, so a
     * custom field named like a standard one is never reached through this method.
     */
    public static FieldValueWrapper getFieldValueWrapper(final Issue issue, final String fieldName) {
        final FieldValueWrapper fieldValueWrapper;
        if (issue == null || StringUtils.isBlank(fieldName)) {
            LOG.warn("[TWXC][getFieldValueWrapper] Missing parameter: issue={} fieldName={}", issue, fieldName);
            return null;
        }

        final StandardFieldEnum fieldEnum = getStandardFieldEnum(fieldName);
        if (fieldEnum != null) {
            fieldValueWrapper = getStandardFieldValueWrapperForEnum(issue, fieldEnum);
        } else {
            fieldValueWrapper = CustomFieldUtils.getCustomFieldValueWrapper(issue, fieldName);
        }
        return fieldValueWrapper;
    }

    public static String getStandardFieldValueAsString(final Issue issue, final String fieldName) {
        return getFieldValueWrapperAsString(getStandardFieldValueWrapperByFieldName(issue, fieldName));
    }

    public static String getStandardFieldValueForEnum(final Issue issue, final StandardFieldEnum field) {
        return getFieldValueWrapperAsString(getStandardFieldValueWrapperForEnum(issue, field));
    }

    public static FieldValueWrapper getStandardFieldValueWrapperByFieldName(final Issue issue, final String fieldName) {
        final StandardFieldEnum field = getStandardFieldEnum(fieldName);
        if (field == null) {
            LOG.warn("[TWXC][getStandardFieldValueWrapper] Not a standard field: {}", fieldName);
            return null;
        }
        return getStandardFieldValueWrapperForEnum(issue, field);
    }

    /**
     * The issue must be non-null whenever the field is non-null. Enum values without a case here
     * yield null rather than an exception. The flag arguments decide the formatting later: DUEDATE
     * is a date only, while CREATED, RESOLUTIONDATE and UPDATED are date-times.
     */
    public static FieldValueWrapper getStandardFieldValueWrapperForEnum(final Issue issue, final StandardFieldEnum field) {
        if (field == null) {
            return null;
        }

        switch (field) {
            case AFFECTEDVERSIONS:
                return new FieldValueWrapper(issue.getAffectedVersions());
            case ASSIGNEE:
                return new FieldValueWrapper(issue.getAssignee());
            case COMPONENTS:
                return new FieldValueWrapper(issue.getComponents());
            case CREATED:
                return new FieldValueWrapper(issue.getCreated(), false, true, false);
            case CREATOR:
                return new FieldValueWrapper(issue.getCreator());
            case DESCRIPTION:
                return new FieldValueWrapper(issue.getDescription());
            case DUEDATE:
                return new FieldValueWrapper(issue.getDueDate(), true, false, false);
            case ENVIRONMENT:
                return new FieldValueWrapper(issue.getEnvironment());
            case ESTIMATE:
                return new FieldValueWrapper(issue.getEstimate());
            case FIXVERSIONS:
                return new FieldValueWrapper(issue.getFixVersions());
            case ID:
                return new FieldValueWrapper(issue.getId());
            case ISSUETYPE:
                return new FieldValueWrapper(issue.getIssueType());
            case ISSUEKEY:
                return new FieldValueWrapper(issue.getKey());
            case LABELS:
                return new FieldValueWrapper(issue.getLabels());
            case ORIGINALESTIMATE:
                return new FieldValueWrapper(issue.getOriginalEstimate());
            case PRIORITY:
                return new FieldValueWrapper(issue.getPriority());
            case PROJECT:
                return new FieldValueWrapper(issue.getProjectObject());
            case REPORTER:
                return new FieldValueWrapper(issue.getReporter());
            case RESOLUTION:
                return new FieldValueWrapper(issue.getResolution());
            case RESOLUTIONDATE:
                return new FieldValueWrapper(issue.getResolutionDate(), false, true, false);
            case SECURITYLEVEL:
                return new FieldValueWrapper(issue.getSecurityLevelId());
            case STATUS:
                return new FieldValueWrapper(issue.getStatus());
            case SUMMARY:
                return new FieldValueWrapper(issue.getSummary());
            case TIMESPENT:
                return new FieldValueWrapper(issue.getTimeSpent());
            case UPDATED:
                return new FieldValueWrapper(issue.getUpdated(), false, true, false);
            case VOTES:
                return new FieldValueWrapper(issue.getVotes());
            case WATCHES:
                return new FieldValueWrapper(issue.getWatches());
            default:
                return null;
        }
    }

    public static void setFieldValue(final MutableIssue issue, final String fieldNameOrId, final Object value) {
        if (issue == null || StringUtils.isBlank(fieldNameOrId)) {
            LOG.warn("[TWXC][setFieldValue] Missing parameter: issue={} fieldNameOrId={}", issue, fieldNameOrId);
        } else {
            setFieldValue(issue, getFieldByNameOrId(fieldNameOrId), value);
        }
    }

    /**
     * A field that is neither custom nor known to the standard field helper maps to a null enum.
     * That case ends in the warning in setStandardFieldValue and nothing is set.
     */
    public static void setFieldValue(final MutableIssue issue, final Field field, final Object value) {
        if (issue != null && field != null) {
            if (field instanceof CustomField) {
                issue.setCustomFieldValue((CustomField) field, value);
            } else {
                setStandardFieldValue(issue, getStandardFieldEnum(field.getId()), value);
            }
        } else {
            LOG.warn("[TWXC][setFieldValue] Missing parameter: issue={} field={}", issue, field);
        }
    }

    /**
     * The casts are unchecked, so a value of the wrong type fails with a ClassCastException. Date
     * fields need a Timestamp; a plain Date is not enough. CREATOR, ID and ISSUEKEY, like any enum
     * value without a case, throw UnsupportedOperationException. A null issue or field only logs a
     * warning.
     */
    public static void setStandardFieldValue(final MutableIssue issue, final StandardFieldEnum field, final Object value) {
        if (issue != null && field != null) {
            switch (field) {
                case AFFECTEDVERSIONS:
                    issue.setAffectedVersions((Collection) value);
                    break;
                case ASSIGNEE:
                    issue.setAssignee((ApplicationUser) value);
                    break;
                case COMPONENTS:
                    issue.setComponent((Collection) value);
                    break;
                case CREATED:
                    issue.setCreated((Timestamp) value);
                    break;
                case DESCRIPTION:
                    issue.setDescription((String) value);
                    break;
                case DUEDATE:
                    issue.setDueDate((Timestamp) value);
                    break;
                case ENVIRONMENT:
                    issue.setEnvironment((String) value);
                    break;
                case ESTIMATE:
                    issue.setEstimate((Long) value);
                    break;
                case FIXVERSIONS:
                    issue.setFixVersions((Collection) value);
                    break;
                case ISSUETYPE:
                    issue.setIssueType((IssueType) value);
                    break;
                case LABELS:
                    issue.setLabels((Set) value);
                    break;
                case ORIGINALESTIMATE:
                    issue.setOriginalEstimate((Long) value);
                    break;
                case PRIORITY:
                    issue.setPriority((Priority) value);
                    break;
                case PROJECT:
                    issue.setProjectObject((Project) value);
                    break;
                case REPORTER:
                    issue.setReporter((ApplicationUser) value);
                    break;
                case RESOLUTION:
                    issue.setResolution((Resolution) value);
                    break;
                case RESOLUTIONDATE:
                    issue.setResolutionDate((Timestamp) value);
                    break;
                case SECURITYLEVEL:
                    issue.setSecurityLevelId((Long) value);
                    break;
                case STATUS:
                    issue.setStatus((Status) value);
                    break;
                case SUMMARY:
                    issue.setSummary((String) value);
                    break;
                case TIMESPENT:
                    issue.setTimeSpent((Long) value);
                    break;
                case UPDATED:
                    issue.setUpdated((Timestamp) value);
                    break;
                case VOTES:
                    issue.setVotes((Long) value);
                    break;
                case WATCHES:
                    issue.setWatches((Long) value);
                    break;
                default:
                    throw new UnsupportedOperationException("Field " + field + " can't be set on an issue.");
            }
        } else {
            LOG.warn("[TWXC][setStandardFieldValue] Missing parameter: issue={} field={}", issue, field);
        }
    }


    public static Object getFieldValueWrapperAsObject(final FieldValueWrapper fieldValueWrapper) {
        return fieldValueWrapper == null ? null : fieldValueWrapper.getValue();
    }

    /**
     * A null wrapper or a null value gives null, because StringUtils.join returns null for a null
     * collection.
     */
    public static String getFieldValueWrapperAsString(final FieldValueWrapper fieldValueWrapper) {
        return getCollectionAsSingleString(getFieldValueWrapperAsListOfString(fieldValueWrapper));
    }

    public static List<String> getFieldValueWrapperAsListOfString(final FieldValueWrapper fieldValueWrapper) {
        final List<String> valueAsListOfString;
        final Object value = getFieldValueWrapperAsObject(fieldValueWrapper);

        // The order of the checks matters. A wrapper flagged both as date and as date-time is
        // formatted as a date. A value flagged as a date must be a Date, or the cast fails.
        if (value == null) {
            valueAsListOfString = null;

        } else if (fieldValueWrapper.isDate()) {
            // Date
            valueAsListOfString = inList(formatAsJiraDate((Date) value));

        } else if (fieldValueWrapper.isDateTime()) {
            // DateTime
            valueAsListOfString = inList(formatAsJiraDateTime((Date) value));

        } else if (fieldValueWrapper.isCascadingSelect()) {
            // cascadingSelect
            valueAsListOfString = CustomFieldUtils.getCascadingSelectValuesAsListOfString(value);

        } else {
            valueAsListOfString = getObjectAsListOfString(value);
        }


        return valueAsListOfString;
    }

    /**
     * @param collection The collection to be joined in a nice readable String with <code>StringUtils.join()</code>
     * @return The elements Strings that are in the collection - all joined together to a String with
     * separator {@value #LIST_SEPARATOR}
     */
    public static String getCollectionAsSingleString(final Collection<String> collection) {
        return StringUtils.join(collection, LIST_SEPARATOR);
    }

    /**
     * A null string yields a null list rather than a list holding null, so callers can treat null
     * as "no value".
     */
    private static List<String> inList(final String string) {
        final List<String> list;
        if (string == null) {
            list = null;
        } else {
            list = new ArrayList<>();
            list.add(string);
        }
        return list;
    }

    /**
     * Tries to cast the given Object to a String.
     * If the Object is a String its got returned as such, if it is a Date its formatted in DateTime format.
     * If it is a instance of a java.util.Collection all elements will be transferred into a string and then joined up
     * using <code>getCollectionAsSingleString(Collection<String> collection)</code>
     * If it is a instance of a java.util.Map, all values (<b>not keys</b>) will be transferred into a string and then joined up
     * using <code>getCollectionAsSingleString(Collection<String> collection)</code>
     * If it is none of these, the value of the objects public <code>getName()</code> method is returned. If that is
     * not possible, the result of the objects <code>toString()</code> method is returned.
     *
     * @param objectToBeCast Object to be cast
     * @return The Object value as a Java String
     */
    public static String getObjectAsString(final Object objectToBeCast) {
        return getCollectionAsSingleString(getObjectAsListOfString(objectToBeCast));
    }

    /**
     * Tries to cast the given Object to a list of Strings.
     * If the Object is a String its got returned as such, if it is a Date its formatted in DateTime format.
     * If it is a instance of a java.util.Collection all elements will be transferred into a string.
     * If it is a instance of a java.util.Map, all values (<b>not keys</b>) will be transferred into a string.
     * If it is none of these, the value of the objects public <code>getName()</code> method is returned. If that is
     * not possible, the result of the objects <code>toString()</code> method is returned.
     *
     * @param objectToBeCast Object to be cast
     * @return The Object value as a list of Java String
     */
    public static List<String> getObjectAsListOfString(final Object objectToBeCast) {
        final List<String> listOfString;
        if (objectToBeCast == null) {
            listOfString = null;
        } else if (objectToBeCast instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) objectToBeCast;
            listOfString = getMapAsListOfString(map);
        } else if (objectToBeCast instanceof Collection) {
            final Collection<?> collection = (Collection<?>) objectToBeCast;
            listOfString = getCollectionAsListOfString(collection);
        } else {
            // Any other single object, including a plain Date, becomes a one-element list.
            listOfString = inList(getSingleObjectAsString(objectToBeCast));
        }
        LOG.trace("[TWXC][getObjectAsListOfString] value={}", getCollectionAsSingleString(listOfString));
        return listOfString;
    }

    /**
     * Gets all Values of the given Map and returns a List containing each string value from
     * the map values
     *
     * @param map the given Map with values to be cast and returned in an List of Strings
     * @return a list of Strings with all values of the map, or <code>null</code> if the map is null or empty
     */
    private static List<String> getMapAsListOfString(final Map<?, ?> map) {
        List<String> listOfStrings = null;
        if (map != null && map.size() > 0) {
            listOfStrings = new ArrayList<>();
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                final String string = getSingleObjectAsString(entry.getValue());
                if (string != null) {
                    listOfStrings.add(string);
                }
            }
        }
        return listOfStrings;
    }

    /**
     * Gets all Elements of the given Collection and returns a List containing each string value from
     * the collections elements
     *
     * @param collection the given Collection with elements to be cast and returned in an List of Strings
     * @return a list of Strings with all values of the collection
     */
    private static List<String> getCollectionAsListOfString(final Collection<?> collection) {
        List<String> listOfStrings = null;
        if (collection != null) {
            listOfStrings = new ArrayList<>();
            for (final Object object : collection) {
                final String string = getSingleObjectAsString(object);
                if (string != null) {
                    listOfStrings.add(string);
                }
            }
        }
        return listOfStrings;
    }

    /**
     * Tries to cast the given object to a String
     *
     * @param objectToBeCast given object that should be cast to string
     * @return string created from the object
     */
    private static String getSingleObjectAsString(final Object objectToBeCast) {
        String valueAsString;
        if (objectToBeCast == null) {
            valueAsString = null;
        } else if (objectToBeCast instanceof String) {
            valueAsString = (String) objectToBeCast;
        } else if (objectToBeCast instanceof Date) {
            final Date date = (Date) objectToBeCast;
            valueAsString = formatAsJiraDateTime(date);
        } else {
            LOG.trace("[TWXC][getSingleObjectAsString] handling class: {}", objectToBeCast.getClass());
            // Then it may be a Project or whatever
            valueAsString = getNameOfObject(objectToBeCast);
            // Last resort
            if (valueAsString == null) {
                valueAsString = objectToBeCast.toString();
            }
        }
        return valueAsString;
    }

    /**
     * Tries to invoke a public getName() - Method of any object.
     * The return value is used as string representation of the object and returned.
     * If the object does not provide a public getName method null is returned.
     *
     * @param object object whose name should be returned
     * @return The String that the object returns with its getName() method.
     * Or <code>null</code> if it has no method getName or if it throws an exception.
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private static String getNameOfObject(@Nonnull final Object object) {
        String name = null;
        try {
            final Method getNameMethod = object.getClass().getMethod("getName");
            // A public method declared in a non-public class, such as an inner or anonymous
            // implementation, cannot be invoked reflectively without this call. invoke would throw
            // IllegalAccessException.
            getNameMethod.setAccessible(true);
            final Object nameAsObject = getNameMethod.invoke(object);
            name = nameAsObject == null ? null : String.valueOf(nameAsObject);
        } catch (Exception e) {
            LOG.trace("[TWXC][getNameOfObject] Could not find methode getName() for {}", object);
        }
        return name;
    }

    public static StandardField getMatchingStandardField(String fieldNameOrId) {
        return STANDARD_FIELDS_HELPER.getMatchingStandardField(fieldNameOrId);
    }

    public static boolean isStandardField(String fieldNameOrId) {
        return STANDARD_FIELDS_HELPER.isStandardField(fieldNameOrId);
    }

    public static List<StandardField> getAllStandardFields() {
        return STANDARD_FIELDS_HELPER.getAllStandardFields();
    }

    @Nullable
    public static StandardFieldEnum getStandardFieldEnum(final String fieldNameOrId) {
        StandardFieldEnum field = null;
        final StandardField standardField = getMatchingStandardField(fieldNameOrId);
        if (standardField != null) {
            field = standardField.getStandardFieldEnum();
        }
        return field;
    }

    /**
     * Get a standard field by name/ID
     *
     * @param fieldNameOrId field name or ID
     * @return standard field
     */
    @Nullable
    public static Field getStandardFieldByNameOrId(final String fieldNameOrId) {
        Field field = null;
        final StandardField standardField = getMatchingStandardField(fieldNameOrId);
        if (standardField != null) {
            field = standardField.getJiraField();
        }
        return field;
    }

    /**
     * Get a field by name or ID. Looks for standard fields first, afterwards for custom fields
     */
    @Nullable
    public static Field getFieldByNameOrId(final String fieldNameOrId) {
        Field field = null;
        if (StringUtils.isNotBlank(fieldNameOrId)) {
            field = getStandardFieldByNameOrId(fieldNameOrId);
            if (field == null) {
                field = CustomFieldUtils.getCustomFieldByNameOrId(fieldNameOrId);
            }
        } else {
            LOG.debug("[TWXC][getFieldByNameOrId] Can not find field without name or ID");
        }
        return field;
    }

    /**
     * A FieldException yields an empty set instead of propagating, so callers cannot tell a
     * failure from having no fields.
     */
    public static Set<NavigableField> getAllAvailableNavigableFields() {
        try {
            return getFieldManager().getAllAvailableNavigableFields();
        } catch (FieldException e) {
            LOG.warn("[TWXC]Error while getting NavigableFields", e);
            return Collections.emptySet();
        }
    }

    /**
     * This returns null when the layout cannot be read, and the renderers receive that null as the
     * layout item. The issue is passed straight to the layout manager.
     */
    public static FieldLayoutItem getFieldLayoutItem(final Issue issue, final OrderableField<?> orderableField) {
        try {
            final FieldLayout fieldLayout = getFieldLayoutManager().getFieldLayout(issue);
            return fieldLayout.getFieldLayoutItem(orderableField);
        } catch (DataAccessException e) {
            LOG.error("[TWXC]Unable to get field layout item for " + orderableField.getName(), e);
            return null;
        }
    }

    public static boolean isMultiValueField(final String fieldNameOrId) {
        Field field = getFieldByNameOrId(fieldNameOrId);
        return field != null && isMultiValueField(field);
    }

    /**
     * Custom fields are judged by their own type in CustomFieldUtils. Standard fields are judged
     * only by their enum, so a null field or an unknown standard field counts as single-valued.
     */
    public static boolean isMultiValueField(final Field field) {
        final boolean isMultiValue;
        if (field instanceof CustomField) {
            // Keep the custom-Field-class somewhere else
            isMultiValue = CustomFieldUtils.isMultiValueCustomField((CustomField) field);
        } else {
            isMultiValue = field != null && isMultiValueStandardField(getStandardFieldEnum(field.getId()));
        }
        return isMultiValue;
    }

    public static boolean isMultiValueStandardField(final StandardFieldEnum field) {
        if (field == null) {
            return false;
        }
        // Only these four standard fields hold several values; every other standard field is
        // single-valued.
        switch (field) {
            case AFFECTEDVERSIONS:
            case COMPONENTS:
            case FIXVERSIONS:
            case LABELS:
                return true;
            default:
                return false;
        }
    }

    // Shortcuts to Jira components
    public static FieldManager getFieldManager() {
        return ComponentAccessor.getFieldManager();
    }

    public static FieldLayoutManager getFieldLayoutManager() {
        return ComponentAccessor.getFieldLayoutManager();
    }

    public static JiraDurationUtils getJiraDurationUtils() {
        return ComponentAccessor.getJiraDurationUtils();
    }

    /**
     * Wrapper class for getting important meta informations from the data
     */
    public static class FieldValueWrapper {
        private final Object value;
        private final boolean isDate;
        private final boolean isDateTime;
        private final boolean isCascadingSelect;

        /**
         * With this constructor all flags are false, so the value goes through the generic
         * object-to-string conversion.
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
