/*
 * Persists and queries SolEventTask rows through Active Objects and is exported to other plugin
 * components as the SolEventTaskDao service. Every method delegates to the one injected
 * ActiveObjects instance, and the class keeps no other state. Tasks can be looked up by row ID, by
 * issue ID or in event-date order. deleteById reuses findById and delete, so both deletion paths
 * end in the same ao.delete call.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolEventTask;
import de.galmelin.jira.plugins.sol.exceptions.SolException;

import java.sql.Timestamp;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService (SolEventTaskDao.class)
@JiraComponent
public class SolEventTaskDaoImpl implements SolEventTaskDao {

    @ComponentImport
    private final ActiveObjects ao;

    /**
     * <p>Constructor for an autowired {@link SolEventTaskDao}.</p>
     *
     * @param ao active object framework
     *
     * @see org.springframework.beans.factory.annotation.Autowired
     */
    @Autowired
    public SolEventTaskDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolEventTask findById(final int id) throws SolException {
        // Looks the row up by its Active Objects primary key; deleteById treats a null result as
        // nothing to delete.
        return ao.get(SolEventTask.class, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolEventTask[] getAll() throws SolException {
        return ao.find(SolEventTask.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteById(final int id) throws SolException {
        final SolEventTask solEventTask = findById(id);

        if (solEventTask != null) {

            delete(solEventTask);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolEventTask[] findByIssueId(final long issueId) throws SolException {
        // The clause names the database column ISSUE_ID rather than the Java property and binds
        // issueId as a parameter.
        final Query query = Query.select().where("ISSUE_ID = ?", issueId);
        return ao.find(SolEventTask.class, query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolEventTask[] getAllOrderedByTimestamp() throws SolException {
        // Ascending EVENT_DATE returns the oldest tasks first; rows with equal dates come back in
        // no guaranteed order.
        final Query query = Query.select().order("EVENT_DATE ASC");
        return ao.find(SolEventTask.class, query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolEventTask create(final int handlerId,
                               final long issueId,
                               final String data,
                               final Timestamp timestamp) throws SolException {
        // ao.create inserts the row and returns the entity, but the setters below only change it
        // in memory until save() writes them.
        final SolEventTask solEventTask = ao.create(SolEventTask.class);

        solEventTask.setHandlerId(handlerId);
        solEventTask.setIssueId(issueId);
        solEventTask.setData(data);
        solEventTask.setEventDate(timestamp);

        solEventTask.save();

        return solEventTask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final SolEventTask solEventTask) throws SolException {
        ao.delete(solEventTask);
    }
}
