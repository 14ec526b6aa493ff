/*
 * Declares the operations on panel tab rows, which are keyed by project key, issue type id and tab
 * name. It offers lookups by account, by project and issue type, or by all three keys, plus
 * create-or-update and deletes. The @Transactional annotation has ActiveObjects run each call in a
 * transaction.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolPanelTab;
import de.galmelin.jira.plugins.sol.enums.SolCallType;

import java.util.List;

/**
 * DAO Service to perform all DB-Methods for SolPanelTab-Entities
 */
@Transactional
public interface SolPanelTabDao
{
	public SolPanelTab findById(int id);
	
	public List<SolPanelTab> findByAccount(String accountId);
	
	public List<SolPanelTab> findByProjectKeyAndIssueTypeId(String projectKey, String issueTypeId);
	
	public SolPanelTab findByParams(String projectKey, String issueTypeId, String tabName);
	
	public List<SolPanelTab> getAll();

	public SolPanelTab createOrUpdate(String accountId, String projectKey, String issueTypeId, String tabName, Integer weight, SolCallType callType, String path, String extendedConfig);
	
	public void deleteById(int id);

	public void delete(SolPanelTab solPanelTab);
	
	public void deleteAll();
}
