/*
 * Implements the operation task operations on ActiveObjects. Finders return the raw arrays from
 * ao.find, creation stamps a new task with the current time and a trial count of zero, and
 * deletion by id loads the row first.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolOperationTask;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService({SolOperationTaskDao.class})
@JiraComponent
public class SolOperationTaskDaoImpl implements SolOperationTaskDao
{
	@ComponentImport
	private final ActiveObjects ao;

	@Autowired
	public SolOperationTaskDaoImpl(ActiveObjects ao)
	{
		this.ao = ao;
	}

	@Override
	public SolOperationTask findById(int id) 
	{
		return ao.get(SolOperationTask.class, id);
	}

	@Override
	public SolOperationTask[] findByAccountId(String accountId) 
	{
		Query query = Query.select().where("ACCOUNT_ID = ?", accountId);
		// Returns the array from ao.find directly, with no conversion to a list and no ordering.
		return ao.find(SolOperationTask.class, query);
	}

	@Override
	public SolOperationTask[] getAll() 
	{
		return ao.find(SolOperationTask.class);
	}

	@Override
	public SolOperationTask[] getAllOrderedByCreated() 
	{
		// Oldest first by the CREATED value set in createOperationTask; rows with equal timestamps
		// have no fixed order.
		Query query = Query.select().order("CREATED ASC");
		return ao.find(SolOperationTask.class, query);
	}

	@Override
	public SolOperationTask createOperationTask(String accountId, SolOperationPattern operationType, String data) 
	{
		SolOperationTask solOperationTask = ao.create(SolOperationTask.class);
		
		solOperationTask.setAccountId(accountId);
		solOperationTask.setOperationType(operationType);
		solOperationTask.setData(data);
		// Creation time is the wall-clock time of the JVM's default time zone, taken through
		// LocalDateTime.
		solOperationTask.setCreated(Timestamp.valueOf(LocalDateTime.now()));
		// Every new task starts with zero trials.
		solOperationTask.setTrials(0);
		solOperationTask.save();
		
		return solOperationTask;
	}
	
	@Override
	public void delete(SolOperationTask solOperationTask) 
	{
		ao.delete(solOperationTask);
	}
	
	@Override
	public void deleteById(int id) 
	{
		SolOperationTask solOperationTask =  findById(id);
		
		// An unknown id is ignored.
		if(solOperationTask != null) 
		{
			delete(solOperationTask);	
		}
	}
	
}
