package de.galmelin.jira.plugins.otrs.actions.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import de.galmelin.jira.plugins.otrs.settings.ConfigurationManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action for deleting mappings and default field values.
 * 
 */
@WebSudoRequired
public class DeleteEntityAction extends JiraWebActionSupport {
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;
    
    /** The logger. */
    private static final Logger LOG = LoggerFactory.getLogger(DeleteEntityAction.class);
    
    /** Identifier of the entity type mapping. */
    private static final String ENTITY_MAPPING = "mapping";
    
    /** Identifier of the entity type default field value. */
    private static final String ENTITY_DEFAULT_VALUE = "defaultValue";
    
    /** Manager for managing plugin configuration data. */
    private final transient ConfigurationManager configurationManager;
    
    /** Incoming text field: The type of entity to delete (mapping or default field value). */
    private String entityType = null;
    
    /** Incoming text field: ID of the entity to delete. */
    private int entityId = -1;
    
    /** Incoming text field: The context (ID of the custom field with the OTRS ticket ID) whose configuration is edited. */
    private String context = null;
    
    /** Incoming text field: Flag indicating whether the form has been confirmed or not. */
    private boolean confirm = false;
    
    /**
     * Creates a new instance of this class using an injected {@link ConfigurationManager}.
     * 
     * @param configurationManager The ConfigurationManager to use.
     */
    public DeleteEntityAction(final ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.atlassian.jira.web.action.JiraWebActionSupport#doExecute()
     */
    @Override
    protected String doExecute() {
        LOG.trace("[doExecute] called");
        String answer;
        // IDs of zero or below, including the default -1 when no ID is submitted, skip deletion
        // and go straight back to the configuration page.
        if (entityId > 0) {
            // Deletion needs two requests: the first shows the confirmation form, the confirmed
            // one deletes.
            if (confirm) {
                deleteEntity();
                // The redirect happens whatever the outcome; unknown types and delete errors are
                // only logged.
                answer = returnComplete("OTRSIntegrationConfig.jspa?context=" + context);
            } else {
                answer = "input";
            }
        } else {
            answer = returnComplete("OTRSIntegrationConfig.jspa?context=" + context);
        }
        return answer;
    }
    
    /**
     * Deletes the entity.
     */
    protected void deleteEntity() {
        LOG.trace("[deleteEntity] called");
        try {
            // Type matching ignores case, so "Mapping" or "DEFAULTVALUE" also select an entity
            // kind.
            if (StringUtils.equalsIgnoreCase(entityType, ENTITY_MAPPING)) {
                configurationManager.deleteMapping(context, entityId);
            } else if (StringUtils.equalsIgnoreCase(entityType, ENTITY_DEFAULT_VALUE)) {
                configurationManager.deleteDefaultFieldValue(context, entityId);
            } else {
                LOG.info("[deleteEntity] Invalid entity type: " + entityType);
            }
        } catch (Exception e) {
            LOG.warn("[deleteEntity] Error while deleting entity with type: " + entityType + " and ID: " + entityId, e);
        }
    }
    
    /**
     * Gets the flag indicating whether the entity to delete is a mapping.
     * 
     * @return The flag indicating whether the entity to delete is a mapping.
     */
    public boolean isDeleteMapping() {
        // Returns false for any other type, including null.
        return StringUtils.equalsIgnoreCase(entityType, ENTITY_MAPPING);
    }
    
    /**
     * Gets the type of entity to delete (mapping or default field value).
     * 
     * @return The type of entity to delete (mapping or default field value).
     */
    public String getEntityType() {
        return entityType;
    }
    
    /**
     * Sets the type of entity to delete (mapping or default field value).
     * 
     * @param entityType The new type of entity to delete (mapping or default field value).
     */
    public void setEntityType(final String entityType) {
        this.entityType = entityType;
    }
    
    /**
     * Gets the ID of the entity to delete.
     * 
     * @return The ID of the entity to delete.
     */
    public int getEntityId() {
        return entityId;
    }
    
    /**
     * Sets the ID of the entity to delete.
     * 
     * @param entityId The new ID of the entity to delete.
     */
    public void setEntityId(final int entityId) {
        this.entityId = entityId;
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
     * Gets the context that the entities belong to.
     * 
     * @return The context that the entities belong to.
     */
    public String getContext() {
        return context;
    }
    
    /**
     * Sets the context that the entities belong to.
     * 
     * @param context The new context that the entities belong to.
     */
    public void setContext(final String context) {
        this.context = context;
    }
}
