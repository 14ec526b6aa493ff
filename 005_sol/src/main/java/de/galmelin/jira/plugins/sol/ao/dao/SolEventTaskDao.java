/*
 * Declares the Active Objects queue operations for SolEventTask rows: lookup by id or issue,
 * listing, creation and deletion. Every method can throw SolException, and the interface is marked
 * @Transactional.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolEventTask;
import de.galmelin.jira.plugins.sol.exceptions.SolException;

import java.sql.Timestamp;

/**
 * SOL event task data access object interface.
 */
@Transactional
public interface SolEventTaskDao {

    SolEventTask findById(int id)throws SolException;

    SolEventTask[] findByIssueId(long issueId)throws SolException;

    SolEventTask[] getAll()throws SolException;

    SolEventTask[] getAllOrderedByTimestamp()throws SolException;

    void deleteById(int id)throws SolException;

    /**
     * Takes the four values the entity stores: handler id, issue id, data and event date.
     */
    SolEventTask create(int handlerId, long issueId, String data, Timestamp eventDate)throws SolException;

    void delete(SolEventTask solEventTask)throws SolException;
}
