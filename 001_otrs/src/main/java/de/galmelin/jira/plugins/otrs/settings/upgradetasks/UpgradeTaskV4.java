package de.galmelin.jira.plugins.otrs.settings.upgradetasks;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;
import de.galmelin.jira.plugins.otrs.settings.OldConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.OTRSConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * If the Custom Field with OTRS ID is filled (not blank),
 * then migrate the configuration to the new form with context.
 * Especially: rename the keys in the plugin settings for each context
 * and put the keys and mappings with the context.
 */
public class UpgradeTaskV4 implements PluginUpgradeTask{

    // Old ConfigurationManager
    private final OldConfigurationManager oldConfigurationManager;

    // ConfigurationManager
    private final ConfigurationManager configurationManager;


    /**
     * Constructor
     *
     * @param oldConfigurationManager
     * @param configurationManager
     */
    public UpgradeTaskV4(
            final OldConfigurationManager oldConfigurationManager,
            final ConfigurationManager configurationManager) {
        this.oldConfigurationManager = oldConfigurationManager;
        this.configurationManager = configurationManager;
    }

    @Override
    public int getBuildNumber() {
        // Being build 4, this runs after UpgradeTaskV3, so a title mapping added there is among
        // the mappings that receive the context.
        return 4;
    }

    @Override
    public String getShortDescription() {
        return "Migrate from single configuration to multi configurations depending on the customField.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // The custom field with the OTRS ticket id becomes the context
        final String context = oldConfigurationManager.getCustomFieldWithOtrsTicketId();

        // With a blank context nothing is migrated and nothing is purged, so the old single
        // configuration stays in place.
        if(StringUtils.isNotBlank(context)){
            doUpgradePluginSettings(context);
            doUpgradeMappings(context);
            doUpgradeDefaultFieldValues(context);
            // Must stay last, because the steps above read the old settings through
            // oldConfigurationManager and would get nothing once the keys are deleted.
            doPurgePluginSettings();
        }

        return Collections.emptyList();
    }

    /**
     * Delete the old Plugin Settings.
     */
    private void doPurgePluginSettings() {
        // Every key in ALL_KEYS is removed. Only the values copied one by one in
        // doUpgradePluginSettings survive, so any setting listed here but not copied there is
        // lost.
        for(final String key : OTRSConstants.PluginSettings.ALL_KEYS){
            oldConfigurationManager.deleteSetting(key);
        }
    }

    /**
     * Get all DefaultFieldValues (=DynamicFieldValues in OTRS) and set the context.
     *
     * @param context The context that the default field values will have.
     */
    private void doUpgradeDefaultFieldValues(final String context){
        // We get all Default Field Values (without context)
        final List<DefaultFieldValue> defaultValues = oldConfigurationManager
                .getDefaultFieldValues();

        // Each value is saved on its own, so an exception partway leaves the earlier ones already
        // carrying the context.
        for(final DefaultFieldValue defaultValue : defaultValues){
            defaultValue.setContext(context);
            defaultValue.save();
        }

    }

    /**
     * Get all mappings and set the context.
     *
     * @param context The context that the mappings will have.
     */
    private void doUpgradeMappings(final String context){
        // We get all mappings
        final List<FieldMapping> mappings = oldConfigurationManager.getAllMappings();

        // Every returned mapping gets this one context, replacing any context it had; each save is
        // separate, so a failure midway leaves a partial update.
        for(final FieldMapping mapping : mappings){
            mapping.setContext(context);
            mapping.save();
        }
    }

    /**
     * Update all keys in the new context. Therefore read the existing value and write it down as the
     * value of the new key.
     *
     * @param context The context that will used for the new keys.
     */
    private void doUpgradePluginSettings(final String context){

        // General
        configurationManager.setOtrsUrl(context, oldConfigurationManager.getOtrsUrl());
        // Each setting is copied explicitly into the new context; a setting added to the old
        // manager must also be copied here before the purge removes it.
        configurationManager.setOtrsUrlForLink(context, oldConfigurationManager.getOtrsUrlForLink());
        configurationManager.setOtrsRestWebService(context, oldConfigurationManager.getOtrsRestWebService());

        // REST-User
        configurationManager.setOtrsUserLogin(context, oldConfigurationManager.getOtrsUserLogin());
        configurationManager.setOtrsPassword(context, oldConfigurationManager.getOtrsPassword());

        // JIRA
        configurationManager.setDynamicFieldWithJiraKey(context, oldConfigurationManager.getDynamicFieldWithJiraKey());
        configurationManager.setCommentEvents(context, oldConfigurationManager.getCommentEvents());
        configurationManager.setMappingEvents(context, oldConfigurationManager.getMappingEvents());
        configurationManager.setJiraProjectFilter(context, oldConfigurationManager.getJiraProjectFilter());
        configurationManager.setJiraSpecialUsers(context, oldConfigurationManager.getJiraSpecialUsers());

        // FEATURE: Create OTRS Ticket
        configurationManager.setCreateOtrsTicketActionAcivated(context, oldConfigurationManager.isCreateOtrsTicketActionAcivated());
        configurationManager.setCreateOtrsTicketActionAllowedGroups(context, oldConfigurationManager.getCreateOtrsTicketActionAllowedGroups());
        configurationManager.setCreateOtrsTicketActionAllowedRoles(context, oldConfigurationManager.getCreateOtrsTicketActionAllowedRoles());

        configurationManager.setCustomFieldWithOtrsQueue(context, oldConfigurationManager.getCustomFieldWithOtrsQueue());
        configurationManager.setCustomFieldWithOtrsCustomer(context, oldConfigurationManager.getCustomFieldWithOtrsCustomer());
        configurationManager.setCreateOtrsTicketActionReadOnly(context, oldConfigurationManager.isCreateOtrsTicketActionReadOnly());

        // FEATURE: Send OTRS Comment
        configurationManager.setOtrsCommentActionAllowedGroups(context, oldConfigurationManager.getOtrsCommentActionAllowedGroups());
        configurationManager.setOtrsCommentActionAllowedRoles(context, oldConfigurationManager.getOtrsCommentActionAllowedRoles());

        // Description with time unit
        configurationManager.setOtrsCommentWithTimeUnit(context, oldConfigurationManager.isOtrsCommentWithTimeUnit());
        configurationManager.setOtrsCommentWithTimeUnitRequired(context, oldConfigurationManager.isOtrsCommentWithTimeUnitRequired());

        configurationManager.setOtrsSubjectPrefix(context, oldConfigurationManager.getOtrsSubjectPrefix());

    }


    @Override
    public String getPluginKey() {
        // Must equal the plugin's own key, or SAL will not attach this task to the plugin.
        return "de.galmelin.jira.plugins.otrs_integration";
    }
}
