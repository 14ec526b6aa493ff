/*
 * Jackson bean carrying a search string, an issue key and a tab id. Each field is annotated for
 * JSON binding directly, and the no-argument constructor leaves all three null.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import org.codehaus.jackson.annotate.JsonProperty;

public class SolPanelDialogBean {

	@JsonProperty private String search;
	@JsonProperty private String issueKey;
	/**
	 * Boxed Integer, so a tab id absent from the JSON stays null rather than becoming zero.
	 */
	@JsonProperty private Integer tabId;

	// CONSTRUCTORS

	public SolPanelDialogBean() {
	}

	public SolPanelDialogBean(final String search, final String issueKey, final Integer tabId) {
		this.search = search;
		this.issueKey = issueKey;
		this.tabId = tabId;
	}

	// GETTER/SETTER

	public String getSearch() {
		return search;
	}

	public void setSearch(final String search) {
		this.search = search;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(final String issueKey) {
		this.issueKey = issueKey;
	}

	public Integer getTabId() {
		return tabId;
	}

	public void setTabId(final Integer tabId) {
		this.tabId = tabId;
	}

	@Override
	public String toString() {
		return "SolPanelDialogBean [search=" + search + ", issueKey=" + issueKey + ", tabId=" + tabId + "]";
	}
}
