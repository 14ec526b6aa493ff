/*
 * Declares the operations on SolTransactionLog rows: lookups by id, account id or username,
 * filtered paging, listing, deletion and creation. The @Transactional annotation asks
 * ActiveObjects to run each call in a transaction, so multi-step calls such as create commit as
 * one unit.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.beans.FilterParameters;
import de.galmelin.jira.plugins.sol.beans.TransactionLogFilterResult;

import java.sql.Timestamp;
import java.util.List;

@Transactional
public interface SolTransactionLogDao {

    SolTransactionLog findById(int id);
    SolTransactionLog findByAccountId(String accountId);
    SolTransactionLog findByUsername(String username);
    TransactionLogFilterResult findByFilter(FilterParameters filterParameters );

    List<SolTransactionLog> getAll();

    void deleteById(int id);
    void delete(SolTransactionLog transactionLog);
    void deleteAll();

    SolTransactionLog create(String accountId, String event, String issueKey, String remoteId, String username, String status, String message, String data, Timestamp created);
}
