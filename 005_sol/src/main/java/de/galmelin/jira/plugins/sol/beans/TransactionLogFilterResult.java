package de.galmelin.jira.plugins.sol.beans;

import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;

import java.util.List;

/**
 * One page of transaction logs found for a {@link FilterParameters}, with the number of pages the
 * whole result has. The list is used as given, so the caller that sets it may fill it afterwards.
 */
public class TransactionLogFilterResult {

	private List<SolTransactionLog> transactionLogs;
	private int pageCount;
	/**
	 * Integer rather than int, so a page that was never set stays null.
	 */
	private Integer page;

	public List<SolTransactionLog> getTransactionLogs() {
		return transactionLogs;
	}
	public void setTransactionLogs(List<SolTransactionLog> transactionLogs) {
		this.transactionLogs = transactionLogs;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public Integer getPage() {
		return page;
	}
	public void setPage(Integer page) {
		this.page = page;
	}

	@Override
	public String toString() {
		// Prints the log entities themselves, so the output grows with the page.
		return "TransactionLogFilterResult [transactionLogs=" + transactionLogs + ", pageCount=" + pageCount
				+ ", page=" + page + "]";
	}

}
