/*
 * Stores links between Jira issue IDs and object keys, each tagged with an account ID, as
 * SolIssueLink rows via Active Objects, and is exported as the SolIssueLinkDao service. Queries
 * filter by row ID, issue ID or object key. createOrUpdate reuses an existing row when the given
 * ID resolves and otherwise inserts a new one. The interface is marked @Transactional, so each
 * call runs in an Active Objects transaction.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolIssueLink;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService (SolIssueLinkDao.class)
@JiraComponent
public class SolIssueLinkDaoImpl implements SolIssueLinkDao {

    @ComponentImport
    private final ActiveObjects ao;

    /**
     * <p>Constructor for an autowired {@link SolIssueLinkDao}.</p>
     *
     * @param ao active object framework
     *
     * @see org.springframework.beans.factory.annotation.Autowired
     */
    @Autowired
    public SolIssueLinkDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolIssueLink findById(final int id) {
        return ao.get(SolIssueLink.class, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolIssueLink[] findByIssueId(final Long issueId) {
        // Matches on the ISSUE_ID column, with the boxed issueId bound as a query parameter.
        final Query query = Query.select().where("ISSUE_ID = ?", issueId);
        return ao.find(SolIssueLink.class, query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolIssueLink[] findByObjectKey(final String objectKey) {
        final Query query = Query.select().where("OBJECT_KEY = ?", objectKey);
        return ao.find(SolIssueLink.class, query);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolIssueLink[] getAll() {
        return ao.find(SolIssueLink.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteById(final int id) {
        final SolIssueLink solIssueLink = findById(id);

        if (solIssueLink != null) {

            delete(solIssueLink);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolIssueLink createOrUpdate(final Integer id, final Long issueId, final String objectKey, final String accountId) {
        // A null id skips the lookup, and a non-null id that finds no row also falls through to
        // creation; for example, id 7 with no row 7 yields a new link under a fresh ID rather than
        // an error.
        SolIssueLink solIssueLink = id != null ? findById(id) : null;

        if (solIssueLink == null) {

            solIssueLink = ao.create(SolIssueLink.class);
        }

        // All three fields are overwritten on both paths and persisted by save(); null arguments
        // are written as given.
        solIssueLink.setAccountId(accountId);
        solIssueLink.setIssueId(issueId);
        solIssueLink.setObjectKey(objectKey);
        solIssueLink.save();

        return solIssueLink;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final SolIssueLink solIssueLink) {
        ao.delete(solIssueLink);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAll() {
        // Calls delete once per row returned by getAll; with no rows the loop does nothing.
        for (final SolIssueLink solIssueLink : getAll()) {
            delete(solIssueLink);
        }
    }
}
