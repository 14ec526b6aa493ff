package de.galmelin.jira.plugins.sol.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * SOL issue link table.
 */
@Preload
public interface SolIssueLink extends Entity {
	/**
	 * Get account id.
	 *
	 * @return Account id.
	 */
	String getAccountId();

	/**
	 * Set account id.
	 *
	 * @param accountId Account id to set.
	 */
	void setAccountId(String accountId);

	/**
	 * Get Jira issue id.
	 *
	 * @return Jira issue id.
	 */		
	Long getIssueId();

	/**
	 * Set Jira issue id.
	 *
	 * @param issueId Jira issue id.
	 */
	void setIssueId(Long issueId);

	/**
	 * Get SOL object key.
	 *
	 * @return SOL object key.
	 */
	String getObjectKey();

	/**
	 * Set SOL object key.
	 *
	 * @param objectKey SOL object key.
	 */
	void setObjectKey(String objectKey);
}
