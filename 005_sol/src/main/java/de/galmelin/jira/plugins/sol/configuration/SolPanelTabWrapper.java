/*
 * Carries one issue panel tab's settings as plain properties: the account, project key and issue
 * type it belongs to, its name, weight, call type and path, plus an optional extended
 * configuration map. The full constructor sets every field at once, while the empty one leaves all
 * of them null to be filled through the setters. Nothing is checked, and the map passed in is the
 * map held.
 */
package de.galmelin.jira.plugins.sol.configuration;

import java.util.Map;

/**
 * Flat data holder for one issue panel tab.
 */
public class SolPanelTabWrapper {

    private String accountId;

    private String projectKey;

    private String issueTypeId;

    private String tabName;

    /**
     * Boxed Integer, so a tab without a weight keeps null here rather than 0.
     */
    private Integer weight;

    /**
     * Name of a SolCallType constant.
     */
    private String callType;

    private String path;

    /**
     * The tab's extended configuration as a map, so it is written as nested JSON rather than as
     * text. Null when the tab has none.
     */
    private Map<String, Object> extendedConfig;

    /**
     * The String parameters are positional, so a swapped pair compiles without error.
     */
    public SolPanelTabWrapper(String accountId, String projectKey, String issueTypeId, String tabName, Integer weight, String callType, String path,
            Map<String, Object> extendedConfig) {
        super();
        this.accountId = accountId;
        this.projectKey = projectKey;
        this.issueTypeId = issueTypeId;
        this.tabName = tabName;
        this.weight = weight;
        this.callType = callType;
        this.path = path;
        this.extendedConfig = extendedConfig;
    }

    /**
     * Every field stays null until its setter is called, extendedConfig included.
     */
    public SolPanelTabWrapper() {
        super();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the held map itself, so changes made through it change this tab's configuration.
     */
    public Map<String, Object> getExtendedConfig() {
        return extendedConfig;
    }

    /**
     * Stores the given map without copying it, so later changes by the caller show up here.
     */
    public void setExtendedConfig(Map<String, Object> extendedConfig) {
        this.extendedConfig = extendedConfig;
    }

    @Override
    public String toString() {
        // The map is printed through its own toString, so nested configuration appears inline and
        // the text grows with it.
        return "SolPanelTabWrapper [accountId=" + accountId + ", projectKey=" + projectKey + ", issueTypeId=" + issueTypeId + ", tabName=" + tabName
                + ", weight=" + weight + ", callType=" + callType + ", path=" + path + ", extendedConfig=" + extendedConfig + "]";
    }
}
