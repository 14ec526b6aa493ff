package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolLinkMapping;

import java.util.List;

/**
 * Each call runs in one Active Objects transaction, so create and its cleanup of older mappings
 * apply together. Return conventions differ per method. findByAccount and findByProject return
 * null, not an empty array, when nothing matches. getAll returns an empty list instead. create
 * returns null when the account already has a mapping for the project, or already has a global
 * one. An account holds either one global mapping or per-project mappings, never both.
 */
@Transactional
public interface SolLinkMappingDao {

    /**
     * <p>Find a {@link SolLinkMapping} by Active Objects id.</p>
     *
     * @param id Active Objects id
     *
     * @return found {@link SolLinkMapping}
     */
    SolLinkMapping findById(final int id);

    /**
     * <p>Find a {@link SolLinkMapping}s by Atlassian Account id.</p>
     *
     * @param accountId Atlassian account id
     *
     * @return found {@link SolLinkMapping}s or {@code null} if none exist
     */
    SolLinkMapping[] findByAccount(final String accountId);

    /**
     * <p>Find a {@link SolLinkMapping}s by Jira project key, global enabled mappings included.</p>
     *
     * @param projectKey Jira project key of {@link com.atlassian.jira.project.Project}
     *
     * @return found {@link SolLinkMapping}s or {@code null} if none exist
     */
    SolLinkMapping[] findByProject(final String projectKey);

    /**
     * <p>Finds a global enabled {@link SolLinkMapping}.</p>
     *
     * @return if a global enabled {@link SolLinkMapping} exists
     */
    boolean hasGlobalEnabledFlag();

    /**
     * <p>Get all {@link SolLinkMapping}s.</p>
     *
     * @return a list of all existing {@link SolLinkMapping}s
     */
    List<SolLinkMapping> getAll();

    /**
     * <p>Create a new {@link SolLinkMapping} and persists it on successful validation.
     * Validation will fail if a {@link SolLinkMapping} for the given account and project already exists
     * or the given account is already global enabled.
     * The parameters given describes the connection between a specific Atlassian account to
     * the configured SAP Solution Manager for the given Jira Project.</p>
     * <p>Each Jira project can have multiple {@link SolLinkMapping}s, but each Atlassian account can for every
     * possible project only have one connection, even if it's for the global enabled mappings.</p>
     *
     * @param accountId Atlassian account id, default jira account name
     * @param projectKey Jira project key
     * @param enabledForAll Jira linkToSolman mapping enabled flag,
     *                      if true all other mappings for the given Atlassian account will be deleted
     *
     * @return a new created {@link SolLinkMapping} on successful validation;
     *         {@code null} if validation failed and a {@link SolLinkMapping} can not be created
     */
    SolLinkMapping create(final String accountId, final String projectKey, final Boolean enabledForAll);

    /**
     * <p>Delete a {@link SolLinkMapping} by Active Objects id.</p>
     *
     * @param id Active Objects id of the {@link SolLinkMapping} to delete
     */
    void deleteById(final int id);

    /**
     * <p>Delete a {@link SolLinkMapping} by {@link com.atlassian.jira.project.Project} key and
     * Atlassian account id.</p>
     *
     * @param accountId Atlassian account id, default jira account name
     * @param key Jira project key
     */
    void deleteByAccountIdAndProjectKey(final String accountId, final String key);

    /**
     * <p>Delete a {@link SolLinkMapping} by a specific instance of {@link SolLinkMapping}</p>
     *
     * @param solLinkMapping an instance of {@link SolLinkMapping}
     */
    void delete(final SolLinkMapping solLinkMapping);

    /**
     * <p>Delete all {@link SolLinkMapping}s of the given Atlassian account.</p>
     *
     * @param accountId Atlassian account id
     */
    void deleteAll(final String accountId);
}
