package de.galmelin.jira.plugins.otrs.actions.admin;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import de.galmelin.jira.plugins.otrs.ao.entities.DefaultFieldValue;
import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;
import de.galmelin.jira.plugins.otrs.util.FieldType;
import de.galmelin.jira.plugins.otrs.util.OTRSJson;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for adding or editing default field values.
 * 
 */
@WebSudoRequired
public class AddOrEditDefaultValueAction extends JiraWebActionSupport {
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;
    
    /** The logger. */
    private static final Logger LOG = LoggerFactory.getLogger(AddOrEditDefaultValueAction.class);
    
    /** Manager for managing plugin configuration data. */
    private final transient ConfigurationManager configurationManager;
    
    /** Helper class for retrieving translated strings. */
    private final transient I18nHelper i18nHelper;
    
    /** Incoming text field: The context (ID of the custom field with the OTRS ticket ID) whose configuration is edited. */
    private String context = null;
    
    /** Incoming text field: Flag indicating whether the form has been confirmed or not. */
    private boolean confirm = false;
    
    /** Incoming text field: The ID to use when editing an existing default field value. A value of "-1" indicates this
     * is an add action. */
    private String defaultFieldValueId = "-1";
    
    /** Incoming text field: The name of the OTRS field. */
    private String otrsFieldName = null;
    
    /** Incoming text field: The default value for the field. */
    private String otrsDefaultFieldValue = null;
    
    /** The type of the OTRS field, derived from the field name. */
    private FieldType otrsFieldType = null;
    
    /** The field names that the user can choose from. */
    private transient Map<String, Map<String, String>> selectableOtrsFieldNames = null;
    
    /**
     * Creates a new instance of this class using an injected {@link ConfigurationManager}.
     * 
     * @param configurationManager The ConfigurationManager to use.
     * @param i18nHelper The I18nHelper to use.
     */
    public AddOrEditDefaultValueAction(final ConfigurationManager configurationManager, final I18nHelper i18nHelper) {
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
        // The first request (confirm false) only renders the form, prefilled from storage when
        // editing; saving happens only on a confirmed submit that passes validation.
        if (confirm) {
            if (validateInput()) {
                // Exactly "-1" means add; any other value, including null or empty, is taken as
                // the ID of an existing entry.
                if (!StringUtils.equals(defaultFieldValueId, "-1")) {
                    editDefaultFieldValue();
                    // A failed save shows the form with its error message instead of redirecting
                    // to the configuration page.
                    answer = getHasErrors() ? "input" : returnComplete("OTRSIntegrationConfig.jspa?context=" + context);
                } else {
                    addDefaultFieldValue();
                    answer = getHasErrors() ? "input" : returnComplete("OTRSIntegrationConfig.jspa?context=" + context);
                }
            } else {
                // Re-renders the form so the field errors added during validation are shown next
                // to the inputs.
                answer = "input";
            }
        } else {
            if (!StringUtils.equals(defaultFieldValueId, "-1")) {
                readDefaultFieldValue();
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
        boolean validInput = true;
        // A null type means the name is neither a known ticket field nor a known article field.
        // This also catches a null or missing field name.
        if (getOtrsFieldType() == null) {
            addError("otrsFieldName", "Invalid field name.");
            validInput = false;
        }
        // isBlank rejects null, empty and whitespace-only values, so a default can never be blank.
        if (StringUtils.isBlank(otrsDefaultFieldValue)) {
            addError("otrsDefaultFieldValue", "Empty default value.");
            validInput = false;
        }
        return validInput;
    }
    
    /**
     * Reads the default field value.
     */
    private void readDefaultFieldValue() {
        LOG.trace("[readDefaultFieldValue] called");
        try {
            DefaultFieldValue defaultFieldValue = configurationManager.getDefaultFieldValue(context, defaultFieldValueId);
            if (defaultFieldValue != null) {
                // Copies the stored values into the form fields so the input view shows them for
                // editing.
                otrsFieldName = defaultFieldValue.getFieldName();
                otrsDefaultFieldValue = defaultFieldValue.getDefaultValue();
            } else {
                addErrorMessage("Could not find default field value with ID " + defaultFieldValueId);
                LOG.debug("[readDefaultFieldValue] could not find default field value with ID: " + defaultFieldValueId);
            }
        } catch (Exception e) {
            LOG.warn("[readDefaultFieldValue] Error while reading default field value.", e);
            addErrorMessage("Error while reading default field value with ID " + defaultFieldValueId);
        }
    }
    
    /**
     * Adds a default field value.
     */
    private void addDefaultFieldValue() {
        LOG.trace("[addDefaultFieldValue] called");
        try {
            // The field type is derived from the name here, not taken from the request, so it
            // always matches the chosen field.
            configurationManager.addDefaultFieldValue(context, getOtrsFieldType(), otrsFieldName, otrsDefaultFieldValue);
        } catch (Exception e) {
            LOG.warn("[addDefaultFieldValue] Error while adding new default field value.", e);
            addErrorMessage("Error while adding new default field value.");
        }
    }
    
    /**
     * Edits a default field value.
     */
    private void editDefaultFieldValue() {
        LOG.trace("[editDefaultFieldValue] called");
        try {
            // The configuration manager skips an unknown ID silently, so it is looked up first.
            if (configurationManager.getDefaultFieldValue(context, defaultFieldValueId) != null) {
                configurationManager.editDefaultFieldValue(context, defaultFieldValueId, getOtrsFieldType(), otrsFieldName,
                        otrsDefaultFieldValue);
            } else {
                addErrorMessage("Could not find default field value with ID " + defaultFieldValueId);
            }
        } catch (Exception e) {
            LOG.warn("[editDefaultFieldValue] Error while updating default field value with ID: " + defaultFieldValueId, e);
            addErrorMessage("Error while updating default field value with ID " + defaultFieldValueId);
        }
    }
    
    /**
     * Gets the available OTRS field names.
     * 
     * @return The available OTRS field names.
     */
    public Map<String, Map<String, String>> getSelectableOtrsFieldNames() {
        // Built once per action instance and reused by later calls from the view.
        if (selectableOtrsFieldNames == null) {
            selectableOtrsFieldNames = new LinkedHashMap<String, Map<String, String>>();
            Map<String, String> ticketFields = new LinkedHashMap<String, String>();
            for (String fieldName : OTRSJson.getAllFieldNames(OTRSJson.Ticket.TICKET_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE)) {
                ticketFields.put(fieldName, fieldName);
            }
            // The outer key is the translated type label, used as a group heading. Each inner map
            // uses the field name as both key and label. The ticket group is inserted before the
            // article group, and the LinkedHashMap keeps that order.
            selectableOtrsFieldNames.put(i18nHelper.getText("cwx.otrs-integration.field.type." + FieldType.OTRS_TICKET),
                    ticketFields);
            Map<String, String> articleFields = new LinkedHashMap<String, String>();
            for (String fieldName : OTRSJson.getAllFieldNames(OTRSJson.Article.ARTICLE_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE)) {
                articleFields.put(fieldName, fieldName);
            }
            selectableOtrsFieldNames.put(i18nHelper.getText("cwx.otrs-integration.field.type." + FieldType.OTRS_ARTICLE),
                    articleFields);
        }
        return selectableOtrsFieldNames;
    }
    
    /**
     * Gets the field type of the OTRS field.
     * 
     * @return The field type of the OTRS field.
     */
    private FieldType getOtrsFieldType() {
        // Cached after the first successful lookup. Later changes to otrsFieldName do not update
        // it. A failed lookup stays null and is retried on the next call.
        if (otrsFieldType == null) {
            // Ticket fields are checked first, so a name known as both kinds resolves to
            // OTRS_TICKET.
            if (OTRSJson.getTicketFieldByName(otrsFieldName) != null) {
                otrsFieldType = FieldType.OTRS_TICKET;
            } else if (OTRSJson.getArticleFieldByName(otrsFieldName) != null) {
                otrsFieldType = FieldType.OTRS_ARTICLE;
            } else {
                LOG.debug("[getOtrsFieldType] neither an article field nor a ticket field: " + otrsFieldName);
            }
        }
        return otrsFieldType;
    }
    
    /**
     * Determines whether the action is for editing or not.
     * 
     * @return "true" if the action is for editing, "false" otherwise.
     */
    public boolean isEditAction() {
        // Uses the same "-1" rule as doExecute, so the view and the save path agree on add versus
        // edit.
        return !StringUtils.equals(defaultFieldValueId, "-1");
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
     * Gets the ID of the default field value to edit.
     * 
     * @return The ID of the default field value to edit.
     */
    public String getDefaultFieldValueId() {
        return defaultFieldValueId;
    }
    
    /**
     * Sets the ID of the default field value to edit.
     * 
     * @param defaultFieldValueId The new ID of the default field value to edit.
     */
    public void setDefaultFieldValueId(final String defaultFieldValueId) {
        this.defaultFieldValueId = defaultFieldValueId;
    }
    
    /**
     * Gets the default value for the field.
     * 
     * @return The default value for the field.
     */
    public String getOtrsDefaultFieldValue() {
        return otrsDefaultFieldValue;
    }
    
    /**
     * Sets the default value for the field.
     * 
     * @param defaultValue The new default value for the field.
     */
    public void setOtrsDefaultFieldValue(final String defaultValue) {
        this.otrsDefaultFieldValue = defaultValue;
    }
    
    /**
     * Gets the context that the default field values belong to.
     * 
     * @return The context that the default field values belong to.
     */
    public String getContext() {
        return context;
    }
    
    /**
     * Sets the context that the default field values belong to.
     * 
     * @param context The new context that the default field values belong to.
     */
    public void setContext(final String context) {
        this.context = context;
    }
}
