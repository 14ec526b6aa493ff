/*
 * Stores and reads SolEventHandler rows through Active Objects and is exported as the
 * SolEventHandlerDao service. A handler is identified by the pair accountId and customerRef.
 * createOrUpdate validates its input, looks the pair up through findByAccountAndRef, reuses or
 * creates the row and overwrites it. Lookups by account or by event parameters read rows without
 * changing them. findByParams matches stored wildcards against the concrete values of an event.
 * Each removal goes through delete.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Event Handler DAO implementation.
 */
@ExportAsService(SolEventHandlerDao.class)
@JiraComponent
public class SolEventHandlerDaoImpl implements SolEventHandlerDao {
    /**
     * Atlassian Active Objects.
     */
    @ComponentImport
    private final ActiveObjects ao;

    /**
     * AO data access object constructor.
     *
     * @param ao AO instance.
     */
    @Autowired
    public SolEventHandlerDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SolEventHandler findById(int id) {
        return ao.get(SolEventHandler.class, id);
    }

    @Override
    public SolEventHandler[] getAll() {
        // Rows are sorted by account, then project key, issue type and event type. Only the last
        // column names ASC, and the others use the database default ascending order.
        Query query = Query.select().order("ACCOUNT_ID,PROJECT_KEY,ISSUE_TYPE_ID,EVENT_TYPE_ID ASC");
        return ao.find(SolEventHandler.class, query);
    }

    @Override
    public void deleteById(int id) {
        SolEventHandler solEventHandler = findById(id);
        if (solEventHandler != null) {
            delete(solEventHandler);
        }
    }

    @Override
    public SolEventHandler[] findByParams(String projectKey, String issueTypeId, SolEventPattern eventPattern, String eventTypeId) {
        // Stored rows act as filters: '*' in a key column or 'ALL' in EVENT_PATTERN matches any
        // argument. For example, a row with PROJECT_KEY '*' and ISSUE_TYPE_ID '10001' matches
        // project "ABC" only for issue type "10001". Several rows can match one event, so an array
        // is returned.
        Query query = Query.select().where("PROJECT_KEY IN (?, '*') AND ISSUE_TYPE_ID IN (?, '*') AND EVENT_PATTERN IN (?, 'ALL')  AND EVENT_TYPE_ID IN (?, '*')", projectKey, issueTypeId, eventPattern, eventTypeId);
        return ao.find(SolEventHandler.class, query);
    }

    @Override
    public SolEventHandler createOrUpdate(String accountId, String projectKey, String issueTypeId, SolEventPattern eventPattern, String eventTypeId, SolActivityPattern activityPattern, String customerRef, String modus, String data) throws SolException {

        // The checks run in this order and stop at the first blank or null value, so only one
        // message is reported at a time. modus is the only optional argument.
        if (StringUtils.isBlank(accountId)) {
            throw new SolException("Please specify a accountId for your eventhandler");
        }
        if (StringUtils.isBlank(projectKey)) {
            throw new SolException("Please specify a projectKey for your eventhandler");
        }
        if (StringUtils.isBlank(issueTypeId)) {
            throw new SolException("Please specify a issueTypeId for your eventhandler");
        }
        if (eventPattern == null) {
            throw new SolException("Please specify a eventPattern for your eventhandler");
        }
        if (StringUtils.isBlank(eventTypeId)) {
            throw new SolException("Please specify a eventTypeId for your eventhandler");
        }
        if (activityPattern == null) {
            throw new SolException("Please specify a activityPattern for your eventhandler");
        }
        if (StringUtils.isBlank(data)) {
            throw new SolException("Please specify data for your eventhandler");
        }
        if (StringUtils.isBlank(customerRef)) {
            throw new SolException("Please specify customerRef for your eventhandler");
        }

        // This lookup may delete rows: when several handlers share the account and customerRef,
        // all of them are removed and one new row is created below.
        SolEventHandler solEventHandler = findByAccountAndRef(accountId, customerRef);
        if (solEventHandler == null) {
            solEventHandler = ao.create(SolEventHandler.class);
        }

        solEventHandler.setAccountId(accountId);
        solEventHandler.setProjectKey(projectKey);
        solEventHandler.setIssueTypeId(issueTypeId);
        solEventHandler.setEventPattern(eventPattern);
        solEventHandler.setEventTypeId(eventTypeId);
        solEventHandler.setActivityPattern(activityPattern);
        solEventHandler.setData(data);
        solEventHandler.setCustomerRef(customerRef);
        
        // A blank or null modus is stored as "async", so a saved row always has a modus.
        if(StringUtils.isBlank(modus)) {
        	solEventHandler.setModus("async");
        }else {
        	solEventHandler.setModus(modus);
        }
        
        
        solEventHandler.save();

        return solEventHandler;
    }

    @Override
    public void delete(SolEventHandler solEventHandler) {
        ao.delete(solEventHandler);
    }

    @Override
    public void deleteAll() {
        SolEventHandler[] allEventHandler = getAll();
        for (SolEventHandler eventHandler : allEventHandler) {
            delete(eventHandler);
        }
    }

	@Override
	public SolEventHandler findByAccountAndRef(String accountId, String customerRef) {
		Query query = Query.select().where("ACCOUNT_ID = ? AND CUSTOMER_REF = ?", accountId, customerRef);
        SolEventHandler[] dataEntries = ao.find(SolEventHandler.class, query);
        // A single match is reused. Zero matches skip the loop below and return null, so the
        // caller creates a row.
        if (dataEntries != null && dataEntries.length == 1) {
            return dataEntries[0];
        }
        // Duplicate entries are removed so that a fresh one gets created
		for (SolEventHandler oldSolEventHandler : dataEntries) {
			delete(oldSolEventHandler);
		}
        return null;
	}

	@Override
	public SolEventHandler[] findByAccount(String accountId) {
		// No ordering is applied, unlike getAll.
		Query query = Query.select().where("ACCOUNT_ID = ?", accountId);
        return ao.find(SolEventHandler.class, query);
	}
}
