/*
 * Adds a mapping from the standard summary field to the ticket title field, but only when no
 * ticket-type mapping to the title exists yet. doUpgrade first asks hasMappingToTitle, which loads
 * every OTRS_TICKET mapping from the manager and scans it for the title field name; only a miss
 * leads to addMapping. Any exception from either step is logged as a warning and swallowed, so the
 * task always finishes with an empty message list.
 */
package de.galmelin.jira.plugins.otrs.settings.upgradetasks;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.settings.OldConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * If there is no mapping to the OTRS Title, the mapping from the JIRA Summary to the OTRS Title will be added.
 */
public class UpgradeTaskV3 implements PluginUpgradeTask{

    // Logger
    private static final Logger LOG = Logger.getLogger(UpgradeTaskV3.class);

    // ConfigurationManager
    private final OldConfigurationManager manager;

    /**
     * Constructor
     *
     * @param manager
     */
    public UpgradeTaskV3(final OldConfigurationManager manager) {
        this.manager = manager;
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        try{
            LOG.info("Performing UpgradeTaskV3");

            // The check comes first so that a title mapping the user already has, from any source
            // field, is kept and not doubled.
            if(!hasMappingToTitle()){
                LOG.debug("Adding default mapping from the JIRA summary to the OTRS title.");
                // The source field name is the lowercased string of the SUMMARY constant.
                manager.addMapping(
                        FieldType.JIRA_STANDARD,
                        StandardFieldsHelper.StandardFieldEnum.SUMMARY.toString().toLowerCase(),
                        FieldType.OTRS_TICKET,
                        OTRSJson.Ticket.TITLE.getFieldName()
                );
            }else{
                LOG.debug("Not Adding default mapping from the JIRA summary to the OTRS title. There is already a mapping to the title.");
            }
        }catch(final Exception e){
            // Nothing is rethrown, so a failed lookup or insert leaves the mappings unchanged and
            // the task still returns normally.
            LOG.warn("Unexpected error while performing UpgradeTaskV3.", e);
        }

        return Collections.emptyList();
    }

    /**
     * Determine if there is a mapping to the OTRS title.
     * @return true if a mapping to the OTRS title exists.
     */
    private boolean hasMappingToTitle(){
        boolean hasTitleMapping = false;

        final List<FieldMapping> ticketMappings = manager.getMappingsForOtrsFieldType(FieldType.OTRS_TICKET);

        // A null or empty list leaves the flag false, which makes doUpgrade add the default
        // mapping.
        if (CollectionUtils.isNotEmpty(ticketMappings)) {

            for (final FieldMapping fieldMapping : ticketMappings) {
                // The match ignores case, so "Title" and "title" both count; a null field name
                // never matches.
                if (StringUtils.equalsIgnoreCase(fieldMapping.getOtrsFieldName(), OTRSJson.Ticket.TITLE.getFieldName())) {
                    hasTitleMapping = true;
                    break;
                }
            }
        }

        return hasTitleMapping;
    }

    @Override
    public int getBuildNumber() {
        // Build number 3 places this task among the plugin's other upgrade tasks.
        return 3;
    }

    @Override
    public String getPluginKey() {
        return "de.galmelin.jira.plugins.otrs_integration";
    }

    @Override
    public String getShortDescription() {
        return "Create a (deletable) default mapping from the JIRA summary to the OTRS title.";
    }
}
