/*
 * Declares the database operations on operation tasks: lookup by id or account, listing in any
 * order or by creation time, creating a task from an account, an operation type and data, and
 * deleting. The @Transactional annotation has ActiveObjects run each call in a transaction.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolOperationTask;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

/**
 * DAO Service to perform all DB-Methods for Operation Task-Entities
 */
@Transactional
public interface SolOperationTaskDao
{
	public SolOperationTask findById(int id);
	
	public SolOperationTask[] findByAccountId(String accountId);

	public SolOperationTask[] getAll();
	
	public SolOperationTask[] getAllOrderedByCreated();
	
	public SolOperationTask createOperationTask(String accountId, SolOperationPattern operationType, String data);

	public void delete(SolOperationTask solOperationTask);
	
	public void deleteById(int id);
}
