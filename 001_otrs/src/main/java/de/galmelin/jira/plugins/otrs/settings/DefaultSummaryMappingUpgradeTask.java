/*
 * Ensures an OTRS ticket title mapping exists when the plugin upgrade runs. It reads the stored
 * OTRS ticket-field mappings through the configuration manager and, only if none targets the
 * title, adds a mapping from the JIRA summary standard field to that title. Errors are logged
 * rather than thrown, and an empty message list is returned.
 */
package de.galmelin.jira.plugins.otrs.settings;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DefaultSummaryMappingUpgradeTask implements PluginUpgradeTask {

    private static final Logger LOG = Logger.getLogger(DefaultSummaryMappingUpgradeTask.class);

    private final OldConfigurationManager manager;

    public DefaultSummaryMappingUpgradeTask(final OldConfigurationManager manager) {
        this.manager = manager;
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        try {
            LOG.info("Performing DefaultSummaryMappingUpgradeTask");

            if (!hasMappingToTitle()) {
                LOG.debug("Adding default mapping from the JIRA summary to the OTRS title.");
                // The JIRA field key is the lowercased string form of the SUMMARY constant.
                manager.addMapping(FieldType.JIRA_STANDARD, StandardFieldsHelper.StandardFieldEnum.SUMMARY.toString().toLowerCase(), FieldType.OTRS_TICKET, OTRSJson.Ticket.TITLE.getFieldName());
            } else {
                LOG.debug("Not Adding default mapping from the JIRA summary to the OTRS title. There is already a mapping to the title.");
            }
            
        } catch (Exception e) {
            // Catching here keeps a failed lookup or write from escaping the upgrade; the empty
            // result below is returned either way.
            LOG.warn("Unexpected error while performing DefaultSummaryMappingUpgradeTask.", e);
        }

        return Collections.emptyList();
    }

    /**
     * Stops at the first ticket mapping whose OTRS field name matches the title field name
     * ignoring case, so "Title" and "title" both count; a null or empty list yields false.
     */
    private boolean hasMappingToTitle() {
        boolean hasTitleMapping = false;
        final List<FieldMapping> ticketMappings = manager.getMappingsForOtrsFieldType(FieldType.OTRS_TICKET);

        if (CollectionUtils.isNotEmpty(ticketMappings)) {
            for (FieldMapping mapping : ticketMappings) {
                if (StringUtils.equalsIgnoreCase(mapping.getOtrsFieldName(), OTRSJson.Ticket.TITLE.getFieldName())) {
                    hasTitleMapping = true;
                    break;
                }
            }
        }

        return hasTitleMapping;
    }

    @Override
    public int getBuildNumber() {
        // SAL runs this task only while the plugin's recorded build number is below 3.
        return 3;
    }

    @Override
    public String getPluginKey() {
        return "de.galmelin.jira.plugins.otrs_integration";
    }

    @Override
    public String getShortDescription() {
        return "Create a (deleatable) default mapping from the JIRA summary to the OTRS title.";
    }
}
