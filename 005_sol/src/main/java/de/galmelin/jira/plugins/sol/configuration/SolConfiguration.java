/*
 * Holds a whole configuration as seven lists, one per kind of wrapper: accounts, event handlers,
 * event mappings, operation schemes, mapping entries, value mappings and panel tabs. It is a
 * mutable bean with a full constructor and an empty one, so it can be filled at once or list by
 * list through setters. Nothing is validated, copied or defaulted.
 */
package de.galmelin.jira.plugins.sol.configuration;

import java.util.List;

public class SolConfiguration {

    /**
     * Every list stays null until it is set when the empty constructor is used, so callers must
     * check before iterating a getter's result.
     */
    private List<SolAccountWrapper> accounts;

    /**
     * Named in the singular but holds the list of event handler wrappers; its getter and setter
     * keep that name.
     */
    private List<SolEventHandlerWrapper> handler;

    private List<SolEventMappingWrapper> eventMappings;

    private List<SolOperationSchemeWrapper> operationSchemes;

    private List<SolMappingEntryWrapper> mappingEntries;

    private List<SolValueMappingWrapper> valueMappings;

    private List<SolPanelTabWrapper> panelTabs;

    /**
     * Each list is stored by reference, so a caller that later changes a passed list also changes
     * this configuration, and the getters return that same list.
     */
    public SolConfiguration(List<SolAccountWrapper> accounts, List<SolEventHandlerWrapper> handler, List<SolEventMappingWrapper> eventMappings,
            List<SolOperationSchemeWrapper> operationSchemes, List<SolMappingEntryWrapper> mappingEntries, List<SolValueMappingWrapper> valueMappings,
            List<SolPanelTabWrapper> panelTabs) {
        super();
        this.accounts = accounts;
        this.handler = handler;
        this.eventMappings = eventMappings;
        this.operationSchemes = operationSchemes;
        this.mappingEntries = mappingEntries;
        this.valueMappings = valueMappings;
        this.panelTabs = panelTabs;
    }

    public SolConfiguration() {
        super();
    }

    public List<SolAccountWrapper> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<SolAccountWrapper> accounts) {
        this.accounts = accounts;
    }

    public List<SolEventHandlerWrapper> getHandler() {
        return handler;
    }

    public void setHandler(List<SolEventHandlerWrapper> handler) {
        this.handler = handler;
    }

    public List<SolEventMappingWrapper> getEventMappings() {
        return eventMappings;
    }

    public void setEventMappings(List<SolEventMappingWrapper> eventMappings) {
        this.eventMappings = eventMappings;
    }

    public List<SolOperationSchemeWrapper> getOperationSchemes() {
        return operationSchemes;
    }

    public void setOperationSchemes(List<SolOperationSchemeWrapper> operationSchemes) {
        this.operationSchemes = operationSchemes;
    }

    public List<SolMappingEntryWrapper> getMappingEntries() {
        return mappingEntries;
    }

    public void setMappingEntries(List<SolMappingEntryWrapper> mappingEntries) {
        this.mappingEntries = mappingEntries;
    }

    public List<SolValueMappingWrapper> getValueMappings() {
        return valueMappings;
    }

    public void setValueMappings(List<SolValueMappingWrapper> valueMappings) {
        this.valueMappings = valueMappings;
    }

    public List<SolPanelTabWrapper> getPanelTabs() {
        return panelTabs;
    }

    public void setPanelTabs(List<SolPanelTabWrapper> panelTabs) {
        this.panelTabs = panelTabs;
    }

    /**
     * Prints each list through its elements' toString, so the text grows with the configuration,
     * and a list that was never set shows as null.
     */
    @Override
    public String toString() {
        return "SolConfiguration [accounts=" + accounts + ", handler=" + handler + ", eventMappings=" + eventMappings + ", operationSchemes="
                + operationSchemes + ", mappingEntries=" + mappingEntries + ", valueMappings=" + valueMappings + ", panelTabs=" + panelTabs + "]";
    }
}
