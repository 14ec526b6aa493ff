package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolIssueLink;

/**
 * Each call through this interface runs in its own Active Objects transaction. Multi-step methods
 * in the implementation, such as createOrUpdate and deleteAll, depend on this to apply as one
 * unit. Finders return arrays, and deleteById silently ignores an ID with no row. createOrUpdate
 * accepts a null ID to mean "create".
 */
@Transactional
public interface SolIssueLinkDao {

    /**
     * <p>Finds a {@link SolIssueLink} by the given ID.</p>
     *
     * @param id {@link SolIssueLink} Active Object ID
     *
     * @return a {@link SolIssueLink}
     */
    SolIssueLink findById(final int id);

    /**
     * <p>Finds the {@link SolIssueLink}s of the given issue ID.</p>
     *
     * @param issueId the {@link com.atlassian.jira.issue.Issue} ID
     *
     * @return the matching {@link SolIssueLink}s
     */
    SolIssueLink[] findByIssueId(final Long issueId);

    /**
     * <p>Finds the {@link SolIssueLink}s of the given object key.</p>
     *
     * @param objectKey SAP Solution Manager document object key
     *
     * @return the matching {@link SolIssueLink}s
     */
    SolIssueLink[] findByObjectKey(final String objectKey);

    /**
     * <p>Gets all {@link SolIssueLink}s.</p>
     *
     * @return all {@link SolIssueLink}s
     */
    SolIssueLink[] getAll();

    /**
     * <p>Deletes a {@link SolIssueLink} by the given ID.</p>
     *
     * @param id {@link SolIssueLink} Active Object ID
     */
    void deleteById(final int id);

    /**
     * <p>Creates or updates a {@link SolIssueLink} with the given issue ID, object key and AccountId.</p>
     *
     * @param id         Active Object Id or null
     * @param issueId    the {@link com.atlassian.jira.issue.Issue} ID
     * @param objectKey  SAP Solution Manager object key
     * @param accountId The linkToSolman user's {@link com.atlassian.jira.user.ApplicationUser}'s key as {@link String}
     *
     * @return a {@link SolIssueLink}
     */
    SolIssueLink createOrUpdate(final Integer id, final Long issueId, final String objectKey, final String accountId);

    /**
     * <p>Deletes a {@link SolIssueLink}.</p>
     *
     * @param solIssueLink the {@link SolIssueLink} to delete
     */
    void delete(final SolIssueLink solIssueLink);

    /**
     * <p>Deletes all {@link SolIssueLink}.</p>
     */
    void deleteAll();
}
