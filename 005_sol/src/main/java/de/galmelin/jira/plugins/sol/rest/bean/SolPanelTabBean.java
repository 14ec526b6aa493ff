/*
 * Carries the eight properties of one issue panel tab from a request to the code that stores it.
 * Each property is a plain field with one getter and one setter and nothing more, so it can be
 * filled property by property, and toString prints all eight in one line.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import de.galmelin.jira.plugins.sol.enums.SolCallType;

/**
 * An issue panel tab as the create call receives it. extendedConfig is JSON text; no field is
 * validated here and each may be null.
 */
public class SolPanelTabBean {

	private String		accountId;
	/**
	 * A '*' project key makes the tab show for every project when the tabs of an issue are looked
	 * up, as the panel tab DAO test shows.
	 */
	private String		projectKey;
	private String		issueTypeId;
	/**
	 * Project key, issue type id and tab name together identify a stored tab: saving the same
	 * three again updates that tab instead of adding a second one.
	 */
	private String		tabName;
	/**
	 * Boxed Integer, so a missing weight stays null.
	 */
	private Integer		weight;
	private SolCallType	callType;
	private String		path;
	private String		extendedConfig;

	// CONSTRUCTORS

	public SolPanelTabBean() {
	}

	// GETTER/SETTER

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(final String accountId) {
		this.accountId = accountId;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(final String projectKey) {
		this.projectKey = projectKey;
	}

	public String getIssueTypeId() {
		return issueTypeId;
	}

	public void setIssueTypeId(final String issueTypeId) {
		this.issueTypeId = issueTypeId;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(final String tabName) {
		this.tabName = tabName;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(final Integer weight) {
		this.weight = weight;
	}

	public SolCallType getCallType() {
		return callType;
	}

	public void setCallType(final SolCallType callType) {
		this.callType = callType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getExtendedConfig() {
		return extendedConfig;
	}

	public void setExtendedConfig(final String extendedConfig) {
		this.extendedConfig = extendedConfig;
	}

	@Override
	public String toString() {
		return "SolPanelTabBean [accountId=" + accountId + ", projectKey=" + projectKey + ", issueTypeId=" + issueTypeId + ", tabName=" + tabName
				+ ", weight=" + weight + ", callType=" + callType + ", path=" + path + ", extendedConfig=" + extendedConfig + "]";
	}

}
