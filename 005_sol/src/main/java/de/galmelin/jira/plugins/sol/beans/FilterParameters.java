/*
 * Holds the filter criteria and page number as a plain mutable bean. Every field starts null and
 * changes only through its setter, with no validation or defaults applied here.
 */
package de.galmelin.jira.plugins.sol.beans;

public class FilterParameters {
	
	private String filterAccount;
	private String filterEvent;
	private String filterIssueKey;
	private String filterObjectKey;
	private String filterStatus;
	/**
	 * Boxed, so an unset page stays null rather than defaulting to zero, and readers of this bean
	 * must handle that null.
	 */
	private Integer page;
	
	public String getFilterAccount() {
		return filterAccount;
	}
	public void setFilterAccount(String filterAccount) {
		this.filterAccount = filterAccount;
	}
	public String getFilterEvent() {
		return filterEvent;
	}
	public void setFilterEvent(String filterEvent) {
		this.filterEvent = filterEvent;
	}
	public String getFilterIssueKey() {
		return filterIssueKey;
	}
	public void setFilterIssueKey(String filterIssueKey) {
		this.filterIssueKey = filterIssueKey;
	}
	public String getFilterObjectKey() {
		return filterObjectKey;
	}
	public void setFilterObjectKey(String filterObjectKey) {
		this.filterObjectKey = filterObjectKey;
	}
	public String getFilterStatus() {
		return filterStatus;
	}
	public void setFilterStatus(String filterStatus) {
		this.filterStatus = filterStatus;
	}
	public Integer getPage() {
		return page;
	}
	public void setPage(Integer page) {
		this.page = page;
	}
	
	/**
	 * Prints every field, with unset ones shown as the text "null".
	 */
	@Override
	public String toString() {
		return "FilterParameters [filterAccount=" + filterAccount + ", filterEvent=" + filterEvent
				+ ", filterIssueKey=" + filterIssueKey + ", filterObjectKey=" + filterObjectKey + ", filterStatus="
				+ filterStatus + ", page=" + page + "]";
	}	

}
