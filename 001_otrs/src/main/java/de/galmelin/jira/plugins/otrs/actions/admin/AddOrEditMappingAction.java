package de.galmelin.jira.plugins.otrs.actions.admin;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import de.galmelin.jira.plugins.otrs.ao.entities.FieldMapping;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.FieldUtils;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;
import de.galmelin.jira.plugins.sol.utils.StandardFieldsHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for adding or editing field mappings.
 * 
 */
@WebSudoRequired
public class AddOrEditMappingAction extends JiraWebActionSupport {
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;
    
    /** The logger. */
    private static final Logger LOG = LoggerFactory.getLogger(AddOrEditMappingAction.class);
    
    /** Manager for managing plugin configuration data. */
    private final transient ConfigurationManager configurationManager;
    
    /** Helper class for retrieving translated strings. */
    private final transient I18nHelper i18nHelper;
    
    /** Incoming text field: The context (ID of the custom field with the OTRS ticket ID) whose configuration is edited. */
    private String context = null;
    
    /** Incoming text field: Flag indicating whether the form has been confirmed or not. */
    private boolean confirm = false;
    
    /** Incoming text field: The ID to use when editing an existing mapping. A value of "-1" indicates this is an add action. */
    private String mappingId = "-1";
    
    /** Incoming text field: The name of the JIRA field. */
    private String jiraFieldName = null;
    
    /** Incoming text field: The type of the OTRS field. */
    private String otrsFieldType = null;
    
    /** Incoming text field: The name of the OTRS field. */
    private String otrsFieldName = null;
    
    /** The field names that the user can choose from. */
    private transient Map<String, String> selectableJiraFields = null;
    
    /** The field types that the user can choose from. */
    private transient Map<String, String> selectableOtrsFieldTypes = null;
    
    /**
     * Creates a new instance of this class using an injected {@link ConfigurationManager}.
     * 
     * @param configurationManager The ConfigurationManager to use.
     * @param i18nHelper The I18nHelper to use.
     */
    public AddOrEditMappingAction(final ConfigurationManager configurationManager, final I18nHelper i18nHelper) {
        this.configurationManager = configurationManager;
        this.i18nHelper = i18nHelper;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.atlassian.jira.web.action.JiraWebActionSupport#doExecute()
     */
    @Override
    protected String doExecute() {
        String answer;
        if (confirm) {
            if (validateInput()) {
                if (!StringUtils.equals(mappingId, "-1")) {
                    editMapping();
                    answer = getHasErrors() ? "input" : returnComplete("OTRSIntegrationConfig.jspa?context=" + context);
                } else {
                    addMapping();
                    answer = getHasErrors() ? "input" : returnComplete("OTRSIntegrationConfig.jspa?context=" + context);
                }
            } else {
                answer = "input";
            }
        } else {
            if (!StringUtils.equals(mappingId, "-1")) {
                readMapping();
            }
            answer = getHasErrors() ? "error" : "input";
        }
        return answer;
    }
    /**
     * Validates the user input.
     * 
     * @return A flag indicating whether the user input is valid.
     */
    private boolean validateInput() {
        // FieldType.valueOf throws for a null type or a name outside the enum. Nothing here
        // catches it, so it leaves doExecute.
        boolean validInput = false;
        // Only ticket field names are checked against a known list. Dynamic field names and the
        // JIRA field name are accepted as given.
        if (FieldType.OTRS_TICKET.equals(FieldType.valueOf(otrsFieldType))) {
            if (!isValidTicketFieldName()) {
                addError("otrsFieldName", "Invalid ticket field name.");
            } else {
                validInput = true;
            }
        } else {
            validInput = true;
        }
        return validInput;
    }
    /**
     * Gets whether the user supplied ticket field name is actually a valid ticket field name.
     * 
     * @return "true" if the field name is valid, "false" otherwise.
     */
    private boolean isValidTicketFieldName() {
        // The match is exact and case-sensitive; a null name never matches a non-null entry.
        for (String ticketFieldName : OTRSJson.getAllFieldNames(OTRSJson.Ticket.ALL_TICKET_FIELDS)) {
            if (StringUtils.equals(otrsFieldName, ticketFieldName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the mapping.
     */
    private void readMapping() {
        LOG.trace("[readMapping] called");
        try {
            FieldMapping mapping = configurationManager.getMapping(context, mappingId);
            if (mapping != null) {
                jiraFieldName = mapping.getJiraFieldName();
                // Stored types are turned into form values with toString and parsed back with
                // valueOf on save, so FieldType's toString must return the constant name.
                otrsFieldType = mapping.getOtrsFieldType().toString();
                otrsFieldName = mapping.getOtrsFieldName();
            } else {
                addErrorMessage("Could not find mapping with ID " + mappingId);
                LOG.debug("[readMapping] could not find mapping with ID: " + mappingId);
            }
        } catch (Exception e) {
            LOG.warn("[readMapping] Error while reading mapping.", e);
            addErrorMessage("Error while reading mapping with ID " + mappingId);
        }
    }
    
    /**
     * Adds a mapping.
     */
    private void addMapping() {
        LOG.trace("[addMapping] called");
        try {
            // The JIRA field type is derived from the name, not submitted by the form.
            configurationManager.addMapping(context, getJiraFieldType(jiraFieldName), jiraFieldName, FieldType.valueOf(otrsFieldType), otrsFieldName);
        } catch (Exception e) {
            LOG.warn("[addMapping] Error while adding new mapping.", e);
            addErrorMessage("Error while adding new mapping.");
        }
    }
    
    /**
     * Edits a mapping.
     */
    private void editMapping() {
        LOG.trace("[editMapping] called");
        try {
            // The configuration manager skips an unknown ID silently, so it is looked up first;
            // as with adding, a failure is shown on the form instead of the redirect.
            if (configurationManager.getMapping(context, mappingId) != null) {
                configurationManager.editMapping(context, mappingId, getJiraFieldType(jiraFieldName), jiraFieldName, FieldType.valueOf(otrsFieldType), otrsFieldName);
            } else {
                addErrorMessage("Could not find mapping with ID " + mappingId);
            }
        } catch (Exception e) {
            LOG.warn("[editMapping] Error while updating mapping with ID: " + mappingId, e);
            addErrorMessage("Error while updating mapping with ID " + mappingId);
        }
    }
    
    /**
     * Gets the field type of the mapped JIRA field.
     * 
     * @param jiraFieldName The name of the mapped JIRA field.
     * @return The field type of the mapped JIRA field.
     */
    private FieldType getJiraFieldType(final String jiraFieldName) {
        FieldType jiraFieldType;
        // Any name not recognised as a standard field is treated as custom; nothing checks that
        // such a custom field exists.
        if (FieldUtils.isStandardField(jiraFieldName)) {
            jiraFieldType = FieldType.JIRA_STANDARD;
        } else {
            jiraFieldType = FieldType.JIRA_CUSTOM;
        }
        return jiraFieldType;
    }
    
    /**
     * Gets the available JIRA field names.
     * 
     * @return The available JIRA field names.
     */
    public Map<String, String> getSelectableJiraFields() {
        // Built once per action instance; standard fields are added before custom fields, and the
        // LinkedHashMap keeps that order.
        if (selectableJiraFields == null) {
            selectableJiraFields = new LinkedHashMap<String, String>();
            for (StandardFieldsHelper.StandardField field : FieldUtils.getAllStandardFields()) {
                // Standard fields are keyed by the lower-cased enum name, matching what
                // getJiraFieldType later tests with isStandardField.
                selectableJiraFields.put(field.getStandardFieldEnum().toString().toLowerCase(), field.getDefaultName());
            }
            for (CustomField field : FieldUtils.getCustomFieldManager().getCustomFieldObjects()) {
                // Custom fields are keyed by their ID. The label appends the numeric ID so fields
                // with the same name can be told apart.
                selectableJiraFields.put(field.getId(), field.getUntranslatedName() + " (" + field.getIdAsLong().toString() + ")");
            }
        }
        return selectableJiraFields;
    }
    
    /**
     * Gets the available OTRS field types.
     * 
     * @return The available OTRS field types.
     */
    public Map<String, String> getSelectableOtrsFieldTypes() {
        if (selectableOtrsFieldTypes == null) {
            selectableOtrsFieldTypes = new LinkedHashMap<String, String>();
            // Only these four types are offered for mappings; OTRS_ARTICLE is not selectable here.
            selectableOtrsFieldTypes.put(FieldType.OTRS_TICKET.toString(), i18nHelper.getText("cwx.otrs-integration.field.type." + FieldType.OTRS_TICKET));
            selectableOtrsFieldTypes.put(FieldType.OTRS_DYNAMIC.toString(), i18nHelper.getText("cwx.otrs-integration.field.type." + FieldType.OTRS_DYNAMIC));
            selectableOtrsFieldTypes.put(FieldType.OTRS_DYNAMIC_DATE.toString(), i18nHelper.getText("cwx.otrs-integration.field.type." + FieldType.OTRS_DYNAMIC_DATE));
            selectableOtrsFieldTypes.put(FieldType.OTRS_DYNAMIC_DATE_TIME.toString(), i18nHelper.getText("cwx.otrs-integration.field.type." + FieldType.OTRS_DYNAMIC_DATE_TIME));
        }
        return selectableOtrsFieldTypes;
    }
    
    /**
     * Gets the possible ticket field names that the user may choose from.
     * 
     * @return The possible ticket field names that the user may choose from.
     */
    public String getPossibleTicketFieldNames() {
        return OTRSJson.getFieldNamesForView(OTRSJson.Ticket.ALL_TICKET_FIELDS);
    }
    
    /**
     * Determines whether the action is for editing or not.
     * 
     * @return "true" if the action is for editing, "false" otherwise.
     */
    public boolean isEditAction() {
        // Uses the same "-1" rule as doExecute, so the view and the save path agree on add versus
        // edit.
        return !StringUtils.equals(mappingId, "-1");
    }
    
    /**
     * Gets the flag indicating whether the form has been confirmed or not.
     * 
     * @return The flag indicating whether the form has been confirmed or not.
     */
    public boolean isConfirm() {
        return confirm;
    }
    
    /**
     * Sets the flag indicating whether the form has been confirmed or not.
     * 
     * @param confirm The new flag indicating whether the form has been confirmed or not.
     */
    public void setConfirm(final boolean confirm) {
        this.confirm = confirm;
    }
    
    /**
     * Gets the ID of the mapping to edit.
     * 
     * @return The ID of the mapping to edit.
     */
    public String getMappingId() {
        return mappingId;
    }
    
    /**
     * Sets the ID of the mapping to edit.
     * 
     * @param mappingId The new ID of the mapping to edit.
     */
    public void setMappingId(final String mappingId) {
        this.mappingId = mappingId;
    }
    
    /**
     * Gets the name of the JIRA field.
     * 
     * @return The name of the JIRA field.
     */
    public String getJiraFieldName() {
        return jiraFieldName;
    }
    
    /**
     * Sets the name of the JIRA field.
     * 
     * @param fieldName The new name of the JIRA field.
     */
    public void setJiraFieldName(final String fieldName) {
        this.jiraFieldName = fieldName;
    }
    
    /**
     * Gets the type of the OTRS field.
     * 
     * @return The type of the OTRS field.
     */
    public String getOtrsFieldType() {
        return otrsFieldType;
    }
    
    /**
     * Sets the type of the OTRS field.
     * 
     * @param fieldType The new type of the OTRS field.
     */
    public void setOtrsFieldType(final String fieldType) {
        this.otrsFieldType = fieldType;
    }
    
    /**
     * Gets the name of the OTRS field.
     * 
     * @return The name of the OTRS field.
     */
    public String getOtrsFieldName() {
        return otrsFieldName;
    }
    
    /**
     * Sets the name of the OTRS field.
     * 
     * @param fieldName The new name of the OTRS field.
     */
    public void setOtrsFieldName(final String fieldName) {
        this.otrsFieldName = fieldName;
    }
    
    /**
     * Gets the context that the mappings belong to.
     * 
     * @return The context that the mappings belong to.
     */
    public String getContext() {
        return context;
    }
    
    /**
     * Sets the context that the mappings belong to.
     * 
     * @param context The new context that the mappings belong to.
     */
    public void setContext(final String context) {
        this.context = context;
    }
}
