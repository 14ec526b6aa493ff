/*
 * Stores plug-in settings per context as string properties through the entity manager, and decides
 * whether a user may create or comment OTRS tickets for a Jira issue. A context is a stored name
 * that is also looked up as a custom field id; an issue's context is the first one whose field
 * holds a value on that issue. The typed getters and setters pair one fixed key with a conversion:
 * booleans are stored as "true" or "false" and lists as comma-joined strings, and every such read
 * or write passes through getSetting or putSetting. The permission checks read the allowed groups
 * and roles for a context and fall back to a Jira project permission when both are empty. Field
 * mappings and default values are handed straight to the entity manager, with string ids parsed to
 * numbers first.
 */
package de.galmelin.jira.plugins.otrs.settings;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import de.galmelin.jira.plugins.otrs.ao.EntityManager;
import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.util.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

public class ConfigurationManager {

    /**
     * Joins list settings when they are stored and splits them when they are read, so an entry
     * that itself contains a comma comes back as two entries.
     */
    private static final char SEPARATOR_CHAR = ',';

    private static final Logger LOG = Logger.getLogger(ConfigurationManager.class);

    /**
     * These Jira services and the plug-in's entity manager are set once in the constructor and
     * never reassigned; the entity manager is the only store used for settings, mappings and
     * default values.
     */
    private final GroupManager groupManager;

    private final ProjectRoleManager projectRoleManager;

    private final PermissionManager permissionManager;

    private final EntityManager entityManager;

    private final CustomFieldManager customFieldManager;

    /**
     * Keeps the given collaborators as they are, with no null checks, so a missing dependency
     * shows up only when it is first used.
     */
    public ConfigurationManager(GroupManager groupManager, ProjectRoleManager projectRoleManager, PermissionManager permissionManager,
            EntityManager entityManager, CustomFieldManager customFieldManager) {
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.permissionManager = permissionManager;
        this.entityManager = entityManager;
        this.customFieldManager = customFieldManager;
    }

    /**
     * Treats each stored context name as a custom field id and returns the first context whose
     * field has a non-null value on this issue, in the set's iteration order; returns null when
     * none matches, so callers must check the result before using it as a context.
     */
    public String getContextFromIssue(Issue issue) {
        Set<String> contexts = entityManager.getAllContexts();
        for (String context : contexts) {
            CustomField customField = customFieldManager.getCustomFieldObject(context);
            Object value = issue.getCustomFieldValue(customField);
            if (value != null) {
                return context;
            }
        }
        return null;
    }

    /**
     * Returns false without any further check when the issue is null or the context's create
     * action is not switched on.
     */
    public boolean hasPermissionToCreateOtrsTicket(Issue issue, ApplicationUser user, String context) {
        boolean hasPermission = false;
        if (issue != null && isCreateOtrsTicketActionAcivated(context)) {
            List<String> groupNames = getCreateOtrsTicketActionAllowedGroups(context);
            List<String> roleIds = getCreateOtrsTicketActionAllowedRoles(context);
            // When both the group list and the role list are empty there is no explicit
            // restriction, so Jira's create-issues permission decides. Once either list has an
            // entry, only group or role membership grants access: with groups [a] stored, a user
            // outside a and outside every listed role is refused even with the create-issues
            // permission.
            if (CollectionUtils.isEmpty(groupNames) && CollectionUtils.isEmpty(roleIds)) {
                hasPermission = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, issue, user);
            } else {
                // The issue's project is passed on for the role lookups; group membership does not
                // depend on the project.
                hasPermission = isUserInOneOfTheseGroups(user, groupNames) || isUserInOneOfTheseRoles(user, issue.getProjectObject(), roleIds);
            }
        }
        return hasPermission;
    }

    /**
     * Entry point for the create action: a blank context, or one not among the stored contexts, is
     * refused before any permission lookup, so settings are read only for contexts that exist in
     * storage.
     */
    public boolean canCreateOtrsTicket(Issue issue, ApplicationUser user, String context) {
        if (StringUtils.isNotBlank(context)) {
            Set<String> contexts = entityManager.getAllContexts();
            if (!contexts.isEmpty() && contexts.contains(context)) {
                return hasPermissionToCreateOtrsTicket(issue, user, context);
            }
        }
        return false;
    }

    /**
     * Unlike the create check, the context here comes from the issue itself and no active flag is
     * read. Any issue whose context resolves is checked against that context's comment groups and
     * roles, with Jira's add-comments permission deciding when both lists are empty.
     */
    public boolean canCommentOtrsTicket(Issue issue, ApplicationUser user) {
        boolean canComment = false;
        if (issue != null) {
            String context = getContextFromIssue(issue);
            if (StringUtils.isNotBlank(context)) {
                List<String> groupNames = getOtrsCommentActionAllowedGroups(context);
                List<String> roleIds = getOtrsCommentActionAllowedRoles(context);
                if (CollectionUtils.isEmpty(groupNames) && CollectionUtils.isEmpty(roleIds)) {
                    canComment = permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, user);
                } else {
                    canComment = isUserInOneOfTheseGroups(user, groupNames) || isUserInOneOfTheseRoles(user, issue.getProjectObject(), roleIds);
                }
            }
        }
        return canComment;
    }

    /**
     * Stops at the first group the user belongs to. A null user or an empty list yields false, and
     * empty group names in the list are skipped rather than passed to the group manager.
     */
    protected boolean isUserInOneOfTheseGroups(ApplicationUser user, List<String> groupNames) {
        if (user != null && CollectionUtils.isNotEmpty(groupNames)) {
            for (String groupName : groupNames) {
                if (StringUtils.isNotEmpty(groupName) && groupManager.isUserInGroup(user, groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs both a user and a project. Returns true at the first role id that isUserInRole
     * accepts, so the order of the list changes only how many lookups run.
     */
    protected boolean isUserInOneOfTheseRoles(ApplicationUser user, Project project, List<String> roleIds) {
        if (user != null && project != null && CollectionUtils.isNotEmpty(roleIds)) {
            for (String roleId : roleIds) {
                if (isUserInRole(user, project, roleId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A blank id, or an id that resolves to no role, counts as not a member rather than raising an
     * error.
     */
    protected boolean isUserInRole(ApplicationUser user, Project project, String roleId) {
        if (user != null && project != null && StringUtils.isNotBlank(roleId)) {
            ProjectRole role = getRoleById(roleId);
            if (role != null && projectRoleManager.isUserInProjectRole(user, role, project)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Role ids are stored as text. NumberUtils.toLong turns anything non-numeric, such as "dev",
     * into 0, and that 0 is the id that gets looked up.
     */
    protected ProjectRole getRoleById(String roleId) {
        return projectRoleManager.getProjectRole(NumberUtils.toLong(roleId));
    }

    // settings for each context
    public String getOtrsUrl(String context) {
        // Each getter and setter pair below shares one literal property key per context. Renaming
        // a key leaves values saved under the old name unread, so both methods of a pair must
        // change together.
        return getSettingAsString(context, "otrs.url");
    }

    public void setOtrsUrl(String context, String otrsUrl) {
        putSetting(context, "otrs.url", otrsUrl);
    }

    public String getOtrsUrlForLink(String context) {
        return getSettingAsString(context, "otrs.url.for.link");
    }

    public void setOtrsUrlForLink(String context, String otrsUrlForLink) {
        putSetting(context, "otrs.url.for.link", otrsUrlForLink);
    }

    public String getOtrsRestWebService(String context) {
        return getSettingAsString(context, "otrs.rest.webservice");
    }

    public void setOtrsRestWebService(String context, String otrsRestWebService) {
        putSetting(context, "otrs.rest.webservice", otrsRestWebService);
    }

    public String getOtrsUserLogin(String context) {
        return getSettingAsString(context, "otrs.userlogin");
    }

    public void setOtrsUserLogin(String context, String otrsUserLogin) {
        putSetting(context, "otrs.userlogin", otrsUserLogin);
    }

    /**
     * Returned exactly as stored; only the debug log output masks this value.
     */
    public String getOtrsPassword(String context) {
        return getSettingAsString(context, "otrs.password");
    }

    public void setOtrsPassword(String context, String otrsPassword) {
        putSetting(context, "otrs.password", otrsPassword);
    }

    public String getDynamicFieldWithJiraKey(String context) {
        return getSettingAsString(context, "jira.issue.key.field");
    }

    public void setDynamicFieldWithJiraKey(String context, String dynamicFieldWithJiraKey) {
        putSetting(context, "jira.issue.key.field", dynamicFieldWithJiraKey);
    }

    public String getCustomFieldWithOtrsQueue(String context) {
        return getSettingAsString(context, "customfield.otrs.queue");
    }

    public void setCustomFieldWithOtrsQueue(String context, String customFieldWithOtrsQueue) {
        putSetting(context, "customfield.otrs.queue", customFieldWithOtrsQueue);
    }

    public String getCustomFieldWithOtrsCustomer(String context) {
        return getSettingAsString(context, "customfield.otrs.customer");
    }

    public void setCustomFieldWithOtrsCustomer(String context, String customFieldWithOtrsCustomer) {
        putSetting(context, "customfield.otrs.customer", customFieldWithOtrsCustomer);
    }

    public List<String> getCreateOtrsTicketActionAllowedGroups(String context) {
        return getSettingAsList(context, "create.otrs.ticket.action.allowed.groups");
    }

    public void setCreateOtrsTicketActionAllowedGroups(String context, List<String> allowedGroups) {
        putSetting(context, "create.otrs.ticket.action.allowed.groups", allowedGroups);
    }

    public List<String> getCreateOtrsTicketActionAllowedRoles(String context) {
        return getSettingAsList(context, "create.otrs.ticket.action.allowed.roles");
    }

    public void setCreateOtrsTicketActionAllowedRoles(String context, List<String> allowedRoles) {
        putSetting(context, "create.otrs.ticket.action.allowed.roles", allowedRoles);
    }

    public boolean isCreateOtrsTicketActionAcivated(String context) {
        // The create action stays off for a context until this flag has been saved as true.
        return getSettingAsBoolean(context, "create.otrs.ticket.action.is.active");
    }

    public void setCreateOtrsTicketActionAcivated(String context, boolean createOtrsTicketActionAcivated) {
        putBooleanSetting(context, "create.otrs.ticket.action.is.active", createOtrsTicketActionAcivated);
    }

    public boolean isCreateOtrsTicketActionReadOnly(String context) {
        return getSettingAsBoolean(context, "create.otrs.ticket.action.is.readonly");
    }

    public void setCreateOtrsTicketActionReadOnly(String context, boolean createOtrsTicketActionReadOnly) {
        putBooleanSetting(context, "create.otrs.ticket.action.is.readonly", createOtrsTicketActionReadOnly);
    }

    public List<String> getOtrsCommentActionAllowedGroups(String context) {
        return getSettingAsList(context, "otrs.comment.action.allowed.groups");
    }

    public void setOtrsCommentActionAllowedGroups(String context, List<String> allowedGroups) {
        putSetting(context, "otrs.comment.action.allowed.groups", allowedGroups);
    }

    public List<String> getOtrsCommentActionAllowedRoles(String context) {
        return getSettingAsList(context, "otrs.comment.action.allowed.roles");
    }

    public void setOtrsCommentActionAllowedRoles(String context, List<String> allowedRoles) {
        putSetting(context, "otrs.comment.action.allowed.roles", allowedRoles);
    }

    public boolean isOtrsCommentWithTimeUnit(String context) {
        return getSettingAsBoolean(context, "otrs.comment.with.time.unit");
    }

    public void setOtrsCommentWithTimeUnit(String context, boolean otrsCommentWithTimeUnit) {
        putBooleanSetting(context, "otrs.comment.with.time.unit", otrsCommentWithTimeUnit);
    }

    public boolean isOtrsCommentWithTimeUnitRequired(String context) {
        return getSettingAsBoolean(context, "otrs.comment.with.time.unit.required");
    }

    public void setOtrsCommentWithTimeUnitRequired(String context, boolean otrsCommentWithTimeUnitRequired) {
        putBooleanSetting(context, "otrs.comment.with.time.unit.required", otrsCommentWithTimeUnitRequired);
    }


    public String getOtrsSubjectPrefix(String context) {
        return getSettingAsString(context, "otrs.subject.prefix");
    }

    public void setOtrsSubjectPrefix(String context, String otrsSubjectPrefix) {
        putSetting(context, "otrs.subject.prefix", otrsSubjectPrefix);
    }

    public List<String> getCommentEvents(String context) {
        return getSettingAsList(context, "comment.events");
    }

    public void setCommentEvents(String context, List<String> commentEvents) {
        putSetting(context, "comment.events", commentEvents);
    }

    public List<String> getMappingEvents(String context) {
        return getSettingAsList(context, "mapping.events");
    }

    public void setMappingEvents(String context, List<String> mappingEvents) {
        putSetting(context, "mapping.events", mappingEvents);
    }

    public List<String> getJiraProjectFilter(String context) {
        return getSettingAsList(context, "jira.project.filter");
    }

    public void setJiraProjectFilter(String context, List<String> jiraProjectFilter) {
        putSetting(context, "jira.project.filter", jiraProjectFilter);
    }

    public List<String> getJiraSpecialUsers(String context) {
        return getSettingAsList(context, "jira.special.user");
    }

    public void setJiraSpecialUsers(String context, List<String> jiraSpecialUsers) {
        putSetting(context, "jira.special.user", jiraSpecialUsers);
    }

    public List<FieldMapping> getAllMappings(String context) {
        return entityManager.getAllMappings(context);
    }

    public List<FieldMapping> getMappingsForOtrsFieldType(String context, FieldType otrsFieldType) {
        return entityManager.getMappingsForOtrsFieldType(context, otrsFieldType);
    }

    public FieldMapping getMapping(String context, String mappingId) {
        // NumberUtils.toInt gives 0 for a null or non-numeric id (for example "x" becomes 0), and
        // that 0 is still passed on to the entity manager.
        int id = NumberUtils.toInt(mappingId);
        return entityManager.getMapping(context, id);
    }

    public int addMapping(String context, FieldType jiraFieldType, String jiraFieldName, FieldType otrsFieldType, String otrsFieldName) {
        return entityManager.addMapping(context, jiraFieldType, jiraFieldName, otrsFieldType, otrsFieldName);
    }

    public void editMapping(String context, String mappingId, FieldType jiraFieldType, String jiraFieldName, FieldType otrsFieldType,
            String otrsFieldName) {
        // Parsed the same way as in getMapping, so an unparseable id becomes 0 before the edit is
        // forwarded.
        int id = NumberUtils.toInt(mappingId);
        entityManager.editMapping(context, id, jiraFieldType, jiraFieldName, otrsFieldType, otrsFieldName);
    }

    /**
     * Takes an id that is already numeric, unlike the get and edit methods, which parse a string.
     */
    public void deleteMapping(String context, int mappingId) {
        entityManager.deleteMapping(context, mappingId);
    }

    public List<DefaultFieldValue> getDefaultFieldValues(String context) {
        return entityManager.getAllDefaultFieldValues(context);
    }

    public List<DefaultFieldValue> getDefaultFieldValuesForFieldType(String context, FieldType fieldType) {
        return entityManager.getDefaultFieldValuesForFieldType(context, fieldType);
    }

    public DefaultFieldValue getDefaultFieldValue(String context, String defaultFieldValueId) {
        // An unparseable id becomes 0 here, as in getMapping.
        return entityManager.getDefaultFieldValue(context, NumberUtils.toInt(defaultFieldValueId));
    }

    public int addDefaultFieldValue(String context, FieldType fieldType, String fieldName, String defaultValue) {
        return entityManager.addDefaultFieldValue(context, fieldType, fieldName, defaultValue);
    }

    public void editDefaultFieldValue(String context, String defaultFieldValueId, FieldType fieldType, String fieldName, String defaultValue) {
        entityManager.editDefaultFieldValue(context, NumberUtils.toInt(defaultFieldValueId), fieldType, fieldName, defaultValue);
    }

    public void deleteDefaultFieldValue(String context, int defaultFieldValueId) {
        entityManager.deleteDefaultFieldValue(context, defaultFieldValueId);
    }


    // helper methods
    private String getSettingAsString(String context, String key) {
        return getSetting(context, key);
    }

    private boolean getSettingAsBoolean(String context, String key) {
        // Boolean.parseBoolean accepts "true" in any letter case and maps everything else,
        // including null for a missing property, to false.
        return Boolean.parseBoolean(getSettingAsString(context, key));
    }

    /**
     * A blank or missing value gives a new, mutable empty ArrayList, while a non-blank value gives
     * the fixed-size view from Arrays.asList, so callers must not add or remove entries.
     * StringUtils.split drops empty tokens and does not trim: "a,,b" yields [a, b], and "a, b"
     * yields [a, " b"] with the leading space kept.
     */
    private List<String> getSettingAsList(String context, String key) {
        String rawValue = getSetting(context, key);
        List<String> value;
        if (StringUtils.isNotBlank(rawValue)) {
            String[] array = StringUtils.split(rawValue, SEPARATOR_CHAR);
            value = Arrays.asList(array);
        } else {
            value = new ArrayList<>();
        }

        LOG.debug("[getSettingAsList] key=" + key + " and number of entries=" + value.size());
        return value;
    }

    /**
     * Every typed read goes through this method; the value is logged at debug level, with the
     * password masked by valueForLog.
     */
    private String getSetting(String context, String key) {
        String value = entityManager.getPropertyValueByKey(context, key);
        LOG.debug("[getSetting] context = " + context + ", key = " + key + " and value = " + valueForLog(key, value));
        return value;
    }

    // keeps the stored password out of the log
    private static String valueForLog(String key, String value) {
        // A null password is logged as null rather than masked.
        return "otrs.password".equals(key) && value != null ? "****" : value;
    }

    /**
     * Stores "true" or "false", which getSettingAsBoolean reads back unchanged.
     */
    private void putBooleanSetting(String context, String key, boolean value) {
        putSetting(context, key, Boolean.toString(value));
    }

    /**
     * Every write goes through this method; createOrUpdateProperty receives the value as given,
     * including null from the list variant.
     */
    private void putSetting(String context, String key, String value) {
        LOG.debug("[putSetting] context = " + context + ", key = " + key + " and value = " + valueForLog(key, value));
        entityManager.createOrUpdateProperty(context, key, value);
    }

    /**
     * A null or empty list is stored as null, and a list such as [a, b] is stored as "a,b".
     * Reading back a null or blank value gives an empty list, so null and empty lists come back
     * the same way.
     */
    private void putSetting(String context, String key, List<String> value) {
        LOG.debug("[putSetting] context = " + context + ", key = " + key + " and value = " + value);
        String strValue = null;
        if (value != null && !value.isEmpty()) {
            strValue = StringUtils.join(value, SEPARATOR_CHAR);
        }
        putSetting(context, key, strValue);
    }

    /**
     * Clears the properties stored for the given context through the entity manager in a single
     * call.
     */
    public void deleteAllSettings(String context) {
        LOG.debug("[deleteSettingsForContext] context = " + context);
        entityManager.deleteAllProperties(context);
    }

    /**
     * This is the same source that canCreateOtrsTicket and getContextFromIssue consult to decide
     * which contexts exist.
     */
    public Set<String> getAllContexts() {
        return entityManager.getAllContexts();
    }
}
