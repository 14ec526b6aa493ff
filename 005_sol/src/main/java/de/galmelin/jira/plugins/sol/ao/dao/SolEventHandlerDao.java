package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;

/**
 * Event handler data access object interface.
 */
@Transactional
public interface SolEventHandlerDao {
    /**
     * Find event handler by database id.
     *
     * @param id Database id.
     * @return Event handler.
     */
    SolEventHandler findById(int id);

    /**
     * Finds the event handler for an account and customer reference. It is returned only when
     * exactly one row matches; otherwise null is returned, and any duplicate rows for that key are
     * deleted as a side effect.
     */
    SolEventHandler findByAccountAndRef(String accountId,  String customerRef);
    
    /**
     * Finds all event handlers of an account, in no guaranteed order. An empty array means the
     * account has none.
     */
    SolEventHandler[] findByAccount(String accountId);
    
    /**
     * Get all event handler configurations.
     *
     * @return Event handler configurations.
     */
    SolEventHandler[] getAll();

    /**
     * Delete event handler by id.
     *
     * @param id Database id.
     */
    void deleteById(int id);

    /**
     * Search event handler by project key and issue type id.
     *
     * @param projectKey Project key.
     * @param issueTypeId Issue type id.
     * @param eventPattern Event pattern.
     * @param eventTypeId Event type id.
     * @return Fitting event handler.
     */
    SolEventHandler[] findByParams(String projectKey, String issueTypeId, SolEventPattern eventPattern, String eventTypeId);

    /**
     * Create or update event handler entry.
     *
     * @param accountId Account id.
     * @param projectKey Project key.
     * @param issueTypeId Issue type id.
     * @param eventPattern Event pattern.
     * @param eventTypeId Event type id.
     * @param activityPattern SOL post activity pattern.
     * @param customerRef Customer reference.
     * @param modus Processing Modus.
     * @param data Data.
     * @return Created/Updated event handler entry.
     */
    SolEventHandler createOrUpdate(String accountId, String projectKey, String issueTypeId, SolEventPattern eventPattern, String eventTypeId, SolActivityPattern activityPattern, String customerRef, String modus, String data) throws SolException;
    
    /**
     * Delete selected event handler.
     *
     * @param solEventHandlerConfig Selected event handler to delete.
     */
    void delete(SolEventHandler solEventHandlerConfig);

    /**
     * Delete all event handler configurations.
     */
    void deleteAll();
}
