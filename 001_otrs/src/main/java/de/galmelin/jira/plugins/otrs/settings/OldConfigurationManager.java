/*
 * Reads and writes the plugin's configuration and uses part of it to decide which users may create
 * or comment a ticket from a Jira issue. Scalar and list settings live in the global plugin
 * settings under one shared key prefix. Field mappings and default field values are passed through
 * to the entity manager. The permission checks first read the configured group and role lists.
 * They fall back to a Jira project permission only when both lists are empty. The settings handle
 * is created on first use and cached, booleans are stored as the text "true" or "false", and lists
 * are stored as list objects.
 */
package de.galmelin.jira.plugins.otrs.settings;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.galmelin.jira.plugins.otrs.ao.EntityManager;
import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.util.FieldType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * This class manages the configuration of this
 * plugin, which is stored in the database.
 */
public class OldConfigurationManager {
    /**
     * Written to at debug level on every settings read, write and removal.
     */
    private static final Logger LOG = Logger.getLogger(OldConfigurationManager.class);

    private final GroupManager groupManager;
    private final ProjectRoleManager projectRoleManager;
    private final PermissionManager permissionManager;
    private final EntityManager entityManager;
    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * Stays null until getPluginSettings first runs, then holds the global settings object for
     * every later access.
     */
    private PluginSettings pluginSettings = null;

    public OldConfigurationManager(
            GroupManager groupManager,
            ProjectRoleManager projectRoleManager,
            PermissionManager permissionManager,
            EntityManager entityManager,
            PluginSettingsFactory pluginSettingsFactory
    ) {
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.permissionManager = permissionManager;
        this.entityManager = entityManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Returns false unless the issue is non-null and the create action is switched on. With no
     * allowed groups and no allowed roles, Jira's create-issues permission on the issue decides.
     * Otherwise any listed group or any listed project role in the issue's project is enough, and
     * the project permission is not consulted. For example, groups ["support"] with no roles gives
     * true only to members of support.
     */
    public boolean canCreateOtrsTicket(Issue issue, ApplicationUser user) {
        boolean canCreate = false;

        if (issue != null && isCreateOtrsTicketActionAcivated()) {

            List<String> groupNames = getCreateOtrsTicketActionAllowedGroups();
            List<String> roleIds = getCreateOtrsTicketActionAllowedRoles();

            if (CollectionUtils.isEmpty(groupNames) && CollectionUtils.isEmpty(roleIds)) {
                // Both lists being empty means nothing was configured: getSettingAsList returns an
                // empty list, never null, when the key is absent.
                canCreate = permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, issue, user);
            }
            else {
                // Short-circuits, so the role lookups run only when no group matched.
                canCreate = isUserInOneOfTheseGroups(user, groupNames) ||
                            isUserInOneOfTheseRoles(user, issue.getProjectObject(), roleIds);
            }
        }

        return canCreate;
    }

    /**
     * Same decision as canCreateOtrsTicket, but it uses the comment group and role lists and the
     * add-comments permission. No activation flag is checked here, so only a null issue forces
     * false on its own.
     */
    public boolean canCommentOtrsTicket(Issue issue, ApplicationUser user) {
        boolean canComment = false;

        if (issue != null) {

            List<String> groupNames = getOtrsCommentActionAllowedGroups();
            List<String> roleIds = getOtrsCommentActionAllowedRoles();

            if (CollectionUtils.isEmpty(groupNames) && CollectionUtils.isEmpty(roleIds)) {
                canComment = permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, user);
            }
            else {
                canComment = isUserInOneOfTheseGroups(user, groupNames) ||
                            isUserInOneOfTheseRoles(user, issue.getProjectObject(), roleIds);
            }
        }

        return canComment;
    }

    /**
     * Returns true at the first group the user belongs to. A null user or a null or empty list
     * gives false, and empty names in the list are skipped rather than passed to the group
     * manager.
     */
    protected boolean isUserInOneOfTheseGroups(ApplicationUser user, List<String> groupNames){
        boolean isInGroup = false;

        if (user != null && CollectionUtils.isNotEmpty(groupNames)) {
            for (String groupName : groupNames) {
                if (StringUtils.isNotEmpty(groupName) && groupManager.isUserInGroup(user, groupName)) {
                    isInGroup = true;
                    break;
                }
            }
        }
        return isInGroup;
    }

    /**
     * Stops at the first role the user holds in the project; a null user, null project or empty
     * list gives false.
     */
    protected boolean isUserInOneOfTheseRoles(ApplicationUser user, Project project, List<String> roleIds) {
        boolean isInRole = false;

        if (user != null && project != null && CollectionUtils.isNotEmpty(roleIds)) {
            for (String roleId : roleIds) {
                if (isUserInRole(user, project, roleId)) {
                    isInRole = true;
                    break;
                }
            }
        }
        return isInRole;
    }

    /**
     * Checks if the given user is in the given role of the given project
     *
     * @param user
     * @param project
     * @param roleId
     * @return true if the user is in the role of the project, otherwise false
     */
    protected boolean isUserInRole(ApplicationUser user, Project project, String roleId){
        // Blank ids are rejected before any lookup, and an id that resolves to no role yields
        // false.
        boolean isInRole = false;

        if (user != null && project != null && StringUtils.isNotBlank(roleId)) {
            ProjectRole role = getRoleById(roleId);

            if (role != null && projectRoleManager.isUserInProjectRole(user, role, project)) {
                isInRole = true;
            }
        }

        return isInRole;
    }

    protected ProjectRole getRoleById(String roleId) {
        // NumberUtils.toLong returns 0 for null or non-numeric text, so an id such as "abc" is
        // looked up as role 0 instead of throwing.
        return projectRoleManager.getProjectRole(NumberUtils.toLong(roleId));
    }


    /*
     * Connection settings
     */

    public String getOtrsUrl() {
        // Connection settings are read as plain strings and come back null when never saved,
        // because getSettingAsString applies no default.
        return getSettingAsString("otrs.url");
    }

    public void setOtrsUrl(String otrsUrl) {
        putSetting("otrs.url", otrsUrl);
    }

    public String getOtrsUrlForLink() {
        return getSettingAsString("otrs.url.for.link");
    }

    public void setOtrsUrlForLink(String otrsUrlForLink) {
        putSetting("otrs.url.for.link", otrsUrlForLink);
    }

    public String getOtrsRestWebService() {
        return getSettingAsString("otrs.rest.webservice");
    }

    public void setOtrsRestWebService(String otrsRestWebService) {
        putSetting("otrs.rest.webservice", otrsRestWebService);
    }

    public String getOtrsUserLogin() {
        return getSettingAsString("otrs.userlogin");
    }

    public void setOtrsUserLogin(String otrsUserLogin) {
        putSetting("otrs.userlogin", otrsUserLogin);
    }

    public String getOtrsPassword() {
        // getSetting masks this key's value as "****" in the debug log.
        return getSettingAsString("otrs.password");
    }

    public void setOtrsPassword(String otrsPassword) {
        // The value is logged masked for this key only; it is stored exactly as given.
        putSetting("otrs.password", otrsPassword);
    }


    /*
     * General configuration fields
     */

    public String getCustomFieldWithOtrsTicketId() {
        return getSettingAsString("otrs.ticket.id.field");
    }

    public void setCustomFieldWithOtrsTicketId(String customFieldWithOtrsTicketId) {
        putSetting("otrs.ticket.id.field", customFieldWithOtrsTicketId);
    }

    public String getDynamicFieldWithJiraKey() {
        return getSettingAsString("jira.issue.key.field");
    }

    public void setDynamicFieldWithJiraKey(String dynamicFieldWithJiraKey) {
        putSetting("jira.issue.key.field", dynamicFieldWithJiraKey);
    }

    public String getCustomFieldWithOtrsQueue() {
        return getSettingAsString("customfield.otrs.queue");
    }

    public void setCustomFieldWithOtrsQueue(String customFieldWithOtrsQueue) {
        putSetting("customfield.otrs.queue", customFieldWithOtrsQueue);
    }

    public String getCustomFieldWithOtrsCustomer() {
        return getSettingAsString("customfield.otrs.customer");
    }

    public void setCustomFieldWithOtrsCustomer(String customFieldWithOtrsCustomer) {
        putSetting("customfield.otrs.customer", customFieldWithOtrsCustomer);
    }

    public List<String> getCreateOtrsTicketActionAllowedGroups() {
        // Read by canCreateOtrsTicket; an absent key yields an empty list.
        return getSettingAsList("create.otrs.ticket.action.allowed.groups");
    }

    public void setCreateOtrsTicketActionAllowedGroups(List<String> allowedGroups) {
        putSetting("create.otrs.ticket.action.allowed.groups", allowedGroups);
    }

    public List<String> getCreateOtrsTicketActionAllowedRoles() {
        // Role ids are kept as text and converted to numeric project role ids by getRoleById when
        // checked.
        return getSettingAsList("create.otrs.ticket.action.allowed.roles");
    }

    public void setCreateOtrsTicketActionAllowedRoles(List<String> allowedRoles) {
        putSetting("create.otrs.ticket.action.allowed.roles", allowedRoles);
    }

    public boolean isCreateOtrsTicketActionAcivated() {
        // Unset reads as false because Boolean.parseBoolean(null) is false, which keeps
        // canCreateOtrsTicket returning false until this is saved as true.
        return getSettingAsBoolean("create.otrs.ticket.action.is.active");
    }

    public void setCreateOtrsTicketActionAcivated(boolean createOtrsTicketActionAcivated) {
        // Saved as the text "true" or "false" through putBooleanSetting, the form
        // getSettingAsBoolean parses back.
        putBooleanSetting("create.otrs.ticket.action.is.active", createOtrsTicketActionAcivated);
    }

    public boolean isCreateOtrsTicketActionReadOnly() {
        return getSettingAsBoolean("create.otrs.ticket.action.is.readonly");
    }

    public void setCreateOtrsTicketActionReadOnly(boolean createOtrsTicketActionReadOnly) {
        putBooleanSetting("create.otrs.ticket.action.is.readonly", createOtrsTicketActionReadOnly);
    }

    public List<String> getOtrsCommentActionAllowedGroups() {
        // Read by canCommentOtrsTicket. Emptiness of this list together with the roles list
        // decides whether the add-comments permission is used instead.
        return getSettingAsList("otrs.comment.action.allowed.groups");
    }

    public void setOtrsCommentActionAllowedGroups(List<String> allowedGroups) {
        putSetting("otrs.comment.action.allowed.groups", allowedGroups);
    }

    public List<String> getOtrsCommentActionAllowedRoles() {
        return getSettingAsList("otrs.comment.action.allowed.roles");
    }

    public void setOtrsCommentActionAllowedRoles(List<String> allowedRoles) {
        putSetting("otrs.comment.action.allowed.roles", allowedRoles);
    }

    public boolean isOtrsCommentWithTimeUnit() {
        return getSettingAsBoolean("otrs.comment.with.time.unit");
    }

    public void setOtrsCommentWithTimeUnit(boolean otrsCommentWithTimeUnit) {
        putBooleanSetting("otrs.comment.with.time.unit", otrsCommentWithTimeUnit);
    }

    public boolean isOtrsCommentWithTimeUnitRequired() {
        return getSettingAsBoolean("otrs.comment.with.time.unit.required");
    }

    public void setOtrsCommentWithTimeUnitRequired(boolean otrsCommentWithTimeUnitRequired) {
        putBooleanSetting("otrs.comment.with.time.unit.required", otrsCommentWithTimeUnitRequired);
    }

    public String getOtrsSubjectPrefix() {
        return getSettingAsString("otrs.subject.prefix");
    }

    public void setOtrsSubjectPrefix(String otrsSubjectPrefix) {
        putSetting("otrs.subject.prefix", otrsSubjectPrefix);
    }

    public List<String> getCommentEvents() {
        return getSettingAsList("comment.events");
    }

    public void setCommentEvents(List<String> commentEvents) {
        putSetting("comment.events", commentEvents);
    }

    public List<String> getMappingEvents() {
        return getSettingAsList("mapping.events");
    }

    public void setMappingEvents(List<String> mappingEvents) {
        putSetting("mapping.events", mappingEvents);
    }

    public List<String> getJiraProjectFilter() {
        return getSettingAsList("jira.project.filter");
    }

    public void setJiraProjectFilter(List<String> jiraProjectFilter) {
        putSetting("jira.project.filter", jiraProjectFilter);
    }

    public List<String> getJiraSpecialUsers() {
        return getSettingAsList("jira.special.user");
    }

    public void setJiraSpecialUsers(List<String> jiraSpecialUsers) {
        putSetting("jira.special.user", jiraSpecialUsers);
    }

    /*
     * Mapping
     */

    public List<FieldMapping> getAllMappings() {
        // Each mapping operation passes straight to the entity manager with null as its first
        // argument.
        return entityManager.getAllMappings(null);
    }

    public List<FieldMapping> getMappingsForOtrsFieldType(FieldType otrsFieldType) {
        return entityManager.getMappingsForOtrsFieldType(null, otrsFieldType);
    }

    public FieldMapping getMapping(String mappingId){
        // A null or non-numeric id becomes 0 via NumberUtils.toInt, so the lookup is made with id
        // 0 rather than failing here.
        int id = NumberUtils.toInt(mappingId);
        return entityManager.getMapping(null, id);
    }

    public int addMapping(
            FieldType jiraFieldType,
            String jiraFieldName,
            FieldType otrsFieldType,
            String otrsFieldName
    ){
        return entityManager.addMapping(null, jiraFieldType, jiraFieldName, otrsFieldType, otrsFieldName);
    }

    public void editMapping(
            String mappingId,
            FieldType jiraFieldType,
            String jiraFieldName,
            FieldType otrsFieldType,
            String otrsFieldName
        ){
        // Same conversion as getMapping: an unparsable id becomes 0 before the edit is handed on.
        int id = NumberUtils.toInt(mappingId);
        entityManager.editMapping(null, id, jiraFieldType, jiraFieldName, otrsFieldType, otrsFieldName);
    }

    /**
     * Takes an int id directly, unlike getMapping and editMapping, which parse a string.
     */
    public void deleteMapping(int mappingId){
        entityManager.deleteMapping(null, mappingId);
    }

    /*
     * Default field values
     */

    public List<DefaultFieldValue> getDefaultFieldValues(){
        return entityManager.getAllDefaultFieldValues(null);
    }

    public List<DefaultFieldValue> getDefaultFieldValuesForFieldType(FieldType fieldType){
        return entityManager.getDefaultFieldValuesForFieldType(null, fieldType);
    }

    public DefaultFieldValue getDefaultFieldValue(String defaultFieldValueId){
        // An unparsable id becomes 0 before the lookup.
        return entityManager.getDefaultFieldValue(null, NumberUtils.toInt(defaultFieldValueId));
    }

    public int addDefaultFieldValue(
            FieldType fieldType,
            String fieldName,
            String defaultValue
    ){
        return entityManager.addDefaultFieldValue(null, fieldType, fieldName, defaultValue);
    }

    public void editDefaultFieldValue(
            String defaultFieldValueId,
            FieldType fieldType,
            String fieldName,
            String defaultValue
    ){
        // The string id is converted the same way as in getDefaultFieldValue, with 0 for
        // unparsable text.
        entityManager.editDefaultFieldValue(null, NumberUtils.toInt(defaultFieldValueId), fieldType, fieldName, defaultValue);
    }

    public void deleteDefaultFieldValue(int defaultFieldValueId){
        entityManager.deleteDefaultFieldValue(null, defaultFieldValueId);
    }

    /*
     * Plugin settings access
     */

    private PluginSettings getPluginSettings() {
        // Created on the first call and reused afterwards, so every read and write goes through
        // the same settings object.
        if (pluginSettings == null) {
            pluginSettings = pluginSettingsFactory.createGlobalSettings();
        }
        return pluginSettings;
    }

    private String getSettingAsString(String key) {
        // A direct cast: null passes through as null, while a stored non-string value would throw
        // ClassCastException.
        return (String) getSetting(key);
    }

    private boolean getSettingAsBoolean(String key) {
        // Only the text "true", ignoring case, reads as true; null or any other text reads as
        // false.
        return Boolean.parseBoolean(getSettingAsString(key));
    }

    @SuppressWarnings ("unchecked")
    private List<String> getSettingAsList(String key){
        Object rawValue = getSetting(key);
        List<String> value;
        // A missing or non-list value gives a fresh empty list, so callers can use the result
        // without a null check.
        if (rawValue instanceof List) {
            value = (List<String>) rawValue;
        } else {
            value = new ArrayList<>();
        }
        // Logs only the number of entries, not the list contents.
        LOG.debug("[getSettingAsList] key=" + key + " and number of entries=" + value.size());
        return value;
    }

    private Object getSetting(String key) {
        // Every key gets the same fixed prefix, which keeps the plugin's entries apart from other
        // keys in the global settings. putSetting and deleteSetting build it identically, so the
        // three must stay in step or values would be written and read under different keys.
        String prefixedKey = "de.galmelin.jira.plugins.otrs_integration:" + key;
        Object value = getPluginSettings().get(prefixedKey);
        // never write the password to the log
        LOG.debug("[getSetting] key=" + prefixedKey + " and value=" + ("otrs.password".equals(key) ? "****" : value));

        return value;
    }

    private void putBooleanSetting(String key, boolean value){
        // Booleans are saved as text so that getSettingAsBoolean can read them back with
        // Boolean.parseBoolean.
        putSetting(key, Boolean.toString(value));
    }

    private void putSetting(String key, Object value) {
        String prefixedKey = "de.galmelin.jira.plugins.otrs_integration:" + key;
        // never write the password to the log
        LOG.debug("[putSetting] saving key=" + prefixedKey + " and value=" + ("otrs.password".equals(key) ? "****" : value));
        // Strings and lists both pass through here unchanged, and the getters distinguish them by
        // cast and instanceof on the way out.
        getPluginSettings().put(prefixedKey, value);
    }

    /**
     * Takes the unprefixed key; for example, "otrs.url" removes the entry that getOtrsUrl reads
     * and setOtrsUrl writes.
     */
    public void deleteSetting(String key){
        String prefixedKey = "de.galmelin.jira.plugins.otrs_integration:" + key;
        LOG.debug("[deleteSetting] removing key=" + prefixedKey);
        getPluginSettings().remove(prefixedKey);
    }
}
