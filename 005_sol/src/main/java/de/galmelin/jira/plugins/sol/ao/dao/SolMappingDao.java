package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolEventMapping;
import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.SolValueMapping;
import de.galmelin.jira.plugins.sol.enums.SolApplicationType;
import de.galmelin.jira.plugins.sol.enums.SolMappingType;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;

import java.util.List;

/**
 * Each call runs in one Active Objects transaction, so a createOrEdit call that looks up related
 * rows and then writes applies as one unit. This interface covers four linked kinds of row.
 * SolMappingEntry refers to its SolMapping by ID, and SolValueMapping to its SolMappingEntry by
 * ID. SolEventMapping names its account and event and takes its mapping as an existing
 * SolMapping or null. IDs are boxed Integer, so callers can pass null. Several list methods are
 * documented as sorted, but the sort key is not stated at this level.
 */
@Transactional
public interface SolMappingDao {

    /**
     * Unlike SolLinkMappingDao.deleteAll, this takes no account ID.
     */
    void deleteAll();

    /**
     * <p>Finds a {@link SolEventMapping} by the given ID.</p>
     *
     * @param id the {@link SolEventMapping} Active Object ID
     *
     * @return the {@link SolEventMapping} or {@code null} if it can't found
     */
    SolEventMapping findSolEventMappingById(final Integer id);

    /**
     * <p>Get all configured {@link SolEventMapping}.</p>
     *
     * @return all {@link SolEventMapping}
     */
    List<SolEventMapping> getAllSolEventMappings();

    /**
     * <p>Returns a sorted {@link java.util.List} of {@link SolEventMapping}s of the given account ID
     * and event.</p>
     *
     * @param accountId the account ID
     * @param event the event
     *
     * @return a sorted {@link java.util.List} of {@link SolEventMapping}s of the given params
     */
    List<SolEventMapping> getAllSolEventMappingsByParams(final String accountId, final String event);

    /**
     * <p>Returns a sorted {@link java.util.List} of {@link SolEventMapping}s of the given account ID,
     * event, operation pattern and {@link SolMapping} ID.</p>
     *
     * @param accountId the account ID
     * @param event the event
     * @param operationPattern the operation pattern
     * @param mappingId the {@link SolMapping} ID
     *
     * @return a sorted {@link java.util.List} of {@link SolEventMapping}s of the given params
     */
    List<SolEventMapping> getAllSolEventMappingsByParams(final String accountId, final String event, final SolOperationPattern operationPattern, final Integer mappingId);

    /**
     * <p>Deletes the given {@link SolEventMapping}.</p>
     *
     * @param solEventMapping the {@link SolEventMapping} to delete
     */
    void deleteSolEventMapping(final SolEventMapping solEventMapping);

    /**
     * <p>Deletes the {@link SolEventMapping} with the given ID.</p>
     *
     * @param id the {@link SolEventMapping} Active Object ID
     */
    void deleteSolEventMappingById(final Integer id);

    /**
     * <p>Creates or edits a {@link SolEventMapping} with the given parameters.</p>
     *
     * @param id {@link SolEventMapping} ID
     * @param accountId the account ID
     * @param event the event
     * @param operationPattern the operation pattern
     * @param modus the processing modus
     * @param solMapping the existing mapping or {@code null}
     *
     * @return the created or edited {@link SolEventMapping} or {@code null}
     */
    SolEventMapping createOrEditSolEventMapping(final Integer id, final String accountId, final String event, final SolOperationPattern operationPattern, final String modus, final SolMapping solMapping);


    /**
     * <p>Find a {@link SolMapping} by the given ID.</p>
     *
     * @param id the {@link SolMapping} Active Object ID
     *
     * @return the {@link SolMapping}
     */
    SolMapping findSolMappingById(final Integer id);

    /**
     * <p>Finds a {@link SolMapping} by name.</p>
     *
     * @param name the {@link SolMapping}'s name
     *
     * @return the {@link SolMapping} or {@code null} if it can't found
     */
    SolMapping findSolMappingByName(final String name);

    /**
     * <p>Returns a sorted {@link List} of {@link SolMapping}s for the project key.</p>
     *
     * @return a sorted {@link List} of {@link SolMapping}s for the project key
     */
    List<SolMapping> findSolMappingsForProjectKey();

    /**
     * <p>Returns a sorted {@link List} of {@link SolMapping}s for the issue type.</p>
     *
     * @return a sorted {@link List} of {@link SolMapping}s for the issue type
     */
    List<SolMapping> findSolMappingsForIssueType();

    /**
     * <p>Returns a sorted {@link List} of all existing {@link SolMapping}s.</p>
     *
     * @return all existing {@link SolMapping}s
     */
    List<SolMapping> getAllSolMappings();

    /**
     * <p>Deletes the given {@link SolMapping}.</p>
     *
     * @param mapping the {@link SolMapping} to delete
     */
    void deleteSolMapping(final SolMapping mapping);

    /**
     * <p>Deletes the {@link SolMapping} with the given ID.</p>
     *
     * @param id the {@link SolMapping} Active Object ID
     */
    void deleteSolMappingById(final Integer id);

    /**
     * <p>Creates or edits a {@link SolMapping} with the given parameters.</p>
     *
     * @param id              {@link SolMapping} ID
     * @param mappingName     the mapping name
     * @param mappingDescription the mapping description
     * @param operationPattern  the {@link SolOperationPattern}
     *
     * @return the created or edited {@link SolMapping} or {@code null}
     */
    SolMapping createOrEditMapping(final Integer id, final String mappingName, final String mappingDescription, final SolOperationPattern operationPattern);


    /**
     * <p>Find a {@link SolMappingEntry} by the given ID.</p>
     *
     * @param id the {@link SolMappingEntry} Active Object ID
     *
     * @return the {@link SolMappingEntry}
     */
    SolMappingEntry findSolMappingEntryById(final Integer id);

    /**
     * <p>Returns all existing {@link SolMappingEntry}s.</p>
     *
     * @return all existing {@link SolMappingEntry}s
     */
    List<SolMappingEntry> getAllSolMappingEntries();

    /**
     * <p>Creates or edits a {@link SolMappingEntry} with the given parameters.</p>
     *
     * @param id {@link SolMappingEntry} ID
     * @param mappingId {@link SolMapping} ID
     * @param interfaceId SolMan node key, value or attribute
     * @param localId Jira issue field, value or attribute
     * @param mappingType the {@link SolMappingType}
     * @param info user description
     * @param converter the Velocity converter template
     *
     * @return a created or edited {@link SolMappingEntry}
     */
    SolMappingEntry createOrEditMappingEntry(final Integer id, final Integer mappingId, final String interfaceId,
                                             final String localId, final SolMappingType mappingType,
                                             final String info, final String converter);

    /**
     * <p>Deletes a {@link SolMappingEntry} by the given {@code id}.</p>
     *
     * @param id the {@link SolMappingEntry} Active Object ID
     */
    void deleteMappingEntry(final Integer id);

    /**
     * <p>Returns a sorted {@link List} of {@link SolMappingEntry}s by the given {@link SolMapping}.</p>
     *
     * @param mapping the {@link SolMapping}
     *
     * @return the {@link List} of {@link SolMappingEntry}s
     */
    List<SolMappingEntry> getAllSolMappingEntriesSorted(final SolMapping mapping);

    /**
     * <p>Returns a sorted {@link List} of {@link SolMappingEntry}s by the given {@link SolMapping} ID
     * and {@link SolMappingType}.</p>
     *
     * @param mappingId the {@link SolMapping} ID
     * @param mappingType the {@link SolMappingType}
     *
     * @return the {@link List} of {@link SolMappingEntry}s
     */
    List<SolMappingEntry> getSolMappingEntriesByMappingType(final Integer mappingId, final SolMappingType mappingType);

    /**
     * <p>Returns a sorted {@link List} of {@link SolMappingEntry}s by the given {@link SolMapping} ID
     * and localId.</p>
     *
     * @param mappingId the {@link SolMapping} ID
     * @param localId the Jira issue field, value or attribute value
     *
     * @return the {@link List} of {@link SolMappingEntry}s
     */
    List<SolMappingEntry> getSolMappingEntriesByLocalId(final Integer mappingId, final String localId);


    /**
     * <p>Finds a {@link SolValueMapping} by the given ID.</p>
     *
     * @param id the {@link SolValueMapping} Active Object ID
     *
     * @return the {@link SolValueMapping}
     */
    SolValueMapping findSolValueMappingById(final Integer id);

    /**
     * <p>Returns a sorted {@link List} of all existing {@link SolValueMapping}s.</p>
     *
     * @return all existing {@link SolValueMapping}s
     */
    List<SolValueMapping> getAllSolValueMappings();

    /**
     * <p>Creates or edits a {@link SolValueMapping} with the given parameters.</p>
     *
     * @param id a {@link SolValueMapping} ID
     * @param mappingEntryId a {@link SolMappingEntry} ID
     * @param applicationType the {@link SolApplicationType}
     * @param field the field the values belong to
     * @param sourceValue the value to map from
     * @param targetValue the value to map to
     *
     * @return the created or edited {@link SolValueMapping}
     */
    SolValueMapping createOrEditValueMapping(final Integer id, final Integer mappingEntryId,
                                             final SolApplicationType applicationType, final String field, final String sourceValue,
                                             final String targetValue);

    /**
     * <p>Deletes a {@link SolValueMapping} by the given ID.</p>
     *
     * @param id the {@link SolValueMapping} Active Object ID
     */
    void deleteValueMapping(final Integer id);

    /**
     * <p>Returns a sorted {@link List} of {@link SolValueMapping} by {@link SolMappingEntry}.</p>
     *
     * @param mappingEntry the {@link SolMappingEntry}
     *
     * @return all existing {@link SolValueMapping}s of the given {@link SolMappingEntry}
     */
    List<SolValueMapping> getAllSolValueMappingsSorted(final SolMappingEntry mappingEntry);
}
