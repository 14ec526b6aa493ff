/*
 * Declares key-value property operations: reading all properties as entities or as a key-to-value
 * map, reading one property or just its value by key, creating or updating one or many, and
 * deleting. The @Transactional annotation has ActiveObjects wrap each call in a transaction.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolProperty;

import java.util.List;
import java.util.Map;

/**
 * DAO Service to perform all DB-Methods for Property-Entities
 */
@Transactional
public interface SolPropertyDao 
{
	public List<SolProperty> getAllProperties();
	
	public Map<String, String> getAllPropertiesAsMap();
	
	public SolProperty getPropertyByKey(String key);
	
	public String getPropertyValueByKey(String key);
	
	public void createOrUpdateProperty(String key, String value);
	
	public void createOrUpdateProperties(Map<String, String> properties);

	public void deleteProperty(SolProperty solProperty);

}
