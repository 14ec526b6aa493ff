package de.galmelin.jira.plugins.sol.ao;

import net.java.ao.Entity;

/**
 * SOL linked mapping enitty.
 */
public interface SolLinkMapping extends Entity {
	/**
	 * Get SOL account id.
	 *
	 * @return SOL account id.
	 */
	String getAccountId();

	/**
	 * Set SOL account id.	 
	 *
	 * @param accountId SOL account id to set.
	 */
	void setAccountId(String accountId);
		
	/**
	 * Get Jira project key.
	 *
	 * @return Jira project key.
	 */	
	String getProjectKey();

	/**
	 * Set Jira project key.	 
	 *
	 * @param projectKey Jira project key to set.
	 */
	void setProjectKey(String projectKey);
	
	/**
	 * Get status for all issuetypes.
	 *
	 * @return Status for all issuetypes.
	 */	
	Boolean getEnabledForAll();
	
	/**
	 * Set status for all issuetypes.
	 * 
	 * @param enabledForAll Status for all issuetypes to set.
	 */
	void setEnabledForAll(Boolean enabledForAll);
}
