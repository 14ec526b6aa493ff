/*
 * Stores panel tab settings in ActiveObjects rows keyed by project key, issue type id and tab
 * name, where a stored '*' in a key matches any value in the lookups. Every list query uses the
 * same ordering by project key, issue type id, weight and tab name. Empty results become an empty
 * list, or null for the single-row lookup. createOrUpdate finds a row by its exact keys or creates
 * one, then overwrites all fields.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolPanelTab;
import de.galmelin.jira.plugins.sol.enums.SolCallType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService({SolPanelTabDao.class})
@JiraComponent
public class SolPanelTabDaoImpl implements SolPanelTabDao
{
	@ComponentImport
	private final ActiveObjects ao;

	@Autowired
	public SolPanelTabDaoImpl(ActiveObjects ao)
	{
		this.ao = ao;
	}

	@Override
	public SolPanelTab findById(int id) 
	{
		return ao.get(SolPanelTab.class, id);
	}

	@Override
	public List<SolPanelTab> findByAccount(String accountId) 
	{
		// ASC at the end applies only to TAB_NAME, but the other columns also sort ascending
		// because that is the SQL default.
		Query query = Query.select().where("ACCOUNT_ID = ?", accountId).order("PROJECT_KEY, ISSUE_TYPE_ID, WEIGHT, TAB_NAME ASC");
		SolPanelTab[] dataEntries = ao.find(SolPanelTab.class, query);
		
		if(dataEntries != null && dataEntries.length > 0 ) 
		{
			return Arrays.asList(dataEntries);	
		}
		
		return Collections.emptyList();
	}

	@Override
	public List<SolPanelTab> findByProjectKeyAndIssueTypeId(String projectKey, String issueTypeId) 
	{
		// Each key matches the given value or a stored '*'. For example, projectKey ABC and
		// issueTypeId 10001 return rows keyed (ABC,10001), (ABC,*), (*,10001) and (*,*), but not
		// (XYZ,10001).
		Query query = Query.select().where("PROJECT_KEY IN (?, '*') AND ISSUE_TYPE_ID IN (?, '*')", projectKey, issueTypeId).order("PROJECT_KEY, ISSUE_TYPE_ID, WEIGHT, TAB_NAME ASC");
		SolPanelTab[] dataEntries = ao.find(SolPanelTab.class, query);
		
		if(dataEntries != null && dataEntries.length > 0 ) 
		{
			return Arrays.asList(dataEntries);	
		}
		
		return Collections.emptyList();
	}

	@Override
	public SolPanelTab findByParams(String projectKey, String issueTypeId, String tabName)
	{
		// Uses the same wildcard match narrowed to one tab name. When a specific row and a '*' row
		// both match, the first in the ordering is returned, so which one wins depends on how the
		// database sorts '*' against the given keys.
		Query query = Query.select().where("PROJECT_KEY IN (?, '*') AND ISSUE_TYPE_ID IN (?, '*') AND TAB_NAME = ?", projectKey, issueTypeId, tabName).order("PROJECT_KEY, ISSUE_TYPE_ID, WEIGHT, TAB_NAME ASC");
		SolPanelTab[] dataEntries = ao.find(SolPanelTab.class, query);
		
		if(dataEntries != null && dataEntries.length > 0 ) 
		{
			return dataEntries[0];	
		}
		
		return null;
	}

	@Override
	public List<SolPanelTab> getAll()
	{
		SolPanelTab[] dataEntries = ao.find(SolPanelTab.class, Query.select().order("PROJECT_KEY, ISSUE_TYPE_ID, WEIGHT, TAB_NAME ASC"));
		
		if(dataEntries != null && dataEntries.length > 0 ) 
		{
			return Arrays.asList(dataEntries);	
		}
		
		return Collections.emptyList();
	}
	
	@Override
	public SolPanelTab createOrUpdate(String accountId, String projectKey, String issueTypeId, String tabName, 
			Integer weight, SolCallType callType, String path, String extendedConfig) 
	{
		// The lookup ignores accountId and matches only a row with exactly these keys, so a '*' row
		// of the same tab name is kept and a new row is created beside it.
		Query query = Query.select().where("PROJECT_KEY = ? AND ISSUE_TYPE_ID = ? AND TAB_NAME = ?", projectKey, issueTypeId, tabName);
		SolPanelTab[] dataEntries = ao.find(SolPanelTab.class, query);
		// If several rows share the exact keys, only the first one returned is updated.
		SolPanelTab solPanelTab = (dataEntries != null && dataEntries.length > 0) ? dataEntries[0] : null;
		
		if(solPanelTab == null) 
		{
			solPanelTab = ao.create(SolPanelTab.class);
		}	

		// Every field, accountId included, is overwritten with the arguments, so updating an
		// existing row also reassigns it to the given account.
		solPanelTab.setAccountId(accountId);
		solPanelTab.setProjectKey(projectKey);
		solPanelTab.setIssueTypeId(issueTypeId);
		solPanelTab.setTabName(tabName);
		solPanelTab.setWeight(weight);
		solPanelTab.setCallType(callType);
		solPanelTab.setPath(path);
		solPanelTab.setExtendedConfig(extendedConfig);
		solPanelTab.save();
		
		return solPanelTab;
	}

	@Override
	public void deleteById(int id) 
	{
		SolPanelTab solPanelTab = findById(id);
		if(solPanelTab != null) 
		{
			delete(solPanelTab);
		}
	}

	@Override
	public void delete(SolPanelTab solPanelTab)
	{
		ao.delete(solPanelTab);
	}

	@Override
	public void deleteAll() 
	{
		// Reads the full list first, then deletes one row at a time through delete.
		List<SolPanelTab> solPanelTabs = getAll();
		for(SolPanelTab solPanelTab : solPanelTabs) 
		{
			delete(solPanelTab);
		}
	}
}
