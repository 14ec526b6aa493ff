package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolCallType;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL panel tabs entity.
 */
@Preload
public interface SolPanelTab extends Entity {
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
	 * Get Jira issue type id.
	 * 
	 * @return Jira issue type id.
	 */
	String getIssueTypeId();

	/**
	 * Set Jira issue type id.
	 * 
	 * @param issueTypeId Jira issue type id to set.
	 */
	void setIssueTypeId(String issueTypeId);
	
	/**
	 * Get tab name.
	 * 
	 * @return Tab name.
	 */
	String getTabName();
	
	/**
	 * Set tab name.
	 * 
	 * @param tabName Tab name to set.
	 */
	void setTabName(String tabName);
	
	/**
	 * Get tab weight.
	 * 
	 * @return Tab weight.
	 */
	Integer getWeight();
	
	/**
	 * Set tab weight.
	 * 
	 * @param weight Tab weight to set.
	 */
	void setWeight(Integer weight);

	/**
	 * Get call type.
	 * 
	 * @return Call type.
	 */
	SolCallType getCallType();
	
	/**
	 * Set call type.
	 * 
	 * @param callType Call type to set.
	 */
	void setCallType(SolCallType callType);		
	
	/**
	 * Get call path
	 * 
	 * @return Call path.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getPath();
	
	/**
	 * Set call path.
	 *
	 * @param path Call path to set.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setPath(String path);
	
	/**
	 * Get extended confiugration.
	 * 
	 * @return Extended configuration.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getExtendedConfig();
	
	/**
	 * Set extended configuration.
	 *
	 * @param extendedConfig Extended configuration to set.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setExtendedConfig(String extendedConfig);
}
