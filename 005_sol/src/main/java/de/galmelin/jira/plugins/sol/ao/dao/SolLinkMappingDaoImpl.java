/*
 * Manages SolLinkMapping rows that connect an account to one Jira project or, through the
 * enabled-for-all flag, to every project, and is exported as the SolLinkMappingDao service. Before
 * inserting, create checks existing rows through the private lookups findByAccountIdAndProjectKey
 * and isAccountGloballyEnabled. When a global mapping is requested, create also runs deleteAll for
 * the account. The find methods return null instead of an empty array when nothing matches, so
 * callers and the delete methods check for null, whereas getAll returns an empty list.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolLinkMapping;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService (SolLinkMappingDao.class)
@JiraComponent
public class SolLinkMappingDaoImpl implements SolLinkMappingDao {

    /**
     * Active Objects instance
     *
     * @see ActiveObjects
     */
    @ComponentImport
    private final ActiveObjects ao;

    /**
     * <p>Constructor for an autowired {@link SolLinkMappingDao}.</p>
     *
     * @param ao active object framework
     *
     * @see org.springframework.beans.factory.annotation.Autowired
     */
    @Autowired
    public SolLinkMappingDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolLinkMapping findById(final int id) {
        return ao.get(SolLinkMapping.class, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SolLinkMapping> getAll() {
        // Query.select() with no clause selects every row; Arrays.asList gives a fixed-size list
        // backed by the array, and the empty case returns an immutable empty list.
        final SolLinkMapping[] solLinkMappings = ao.find(SolLinkMapping.class, Query.select());
        if (solLinkMappings != null && solLinkMappings.length > 0) {
            return Arrays.asList(solLinkMappings);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final SolLinkMapping solLinkMapping) {
        ao.delete(solLinkMapping);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteById(final int id) {
        final SolLinkMapping solLinkMapping = findById(id);

        if (solLinkMapping != null) {

            delete(solLinkMapping);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolLinkMapping create(final String accountId, final String projectKey, final Boolean enabledForAll) {
        // Creation is refused with null if the account already has a row for this project or
        // already holds a global row; for example, with a global row for account u1, create(u1,
        // "P", false) returns null.
        final SolLinkMapping[] solLinkMappings = findByAccountIdAndProjectKey(accountId, projectKey);
        if (solLinkMappings != null && solLinkMappings.length > 0 || isAccountGloballyEnabled(accountId)) {
            return null;
        } else {
            final SolLinkMapping solLinkMapping = ao.create(SolLinkMapping.class);
            solLinkMapping.setAccountId(accountId);
            solLinkMapping.setEnabledForAll(enabledForAll);
            // enabledForAll is unboxed here, so it must not be null. A per-project row gets the
            // project key, while a global row leaves it unset and has deleteAll run for the
            // account before save().
            if (!enabledForAll) {
                solLinkMapping.setProjectKey(projectKey);
            } else {
                deleteAll(accountId);
            }
            solLinkMapping.save();
            return solLinkMapping;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolLinkMapping[] findByAccount(final String accountId) {
        final SolLinkMapping[] solLinkMappings = ao.find(SolLinkMapping.class, Query.select().where("ACCOUNT_ID = ?", accountId));
        if (solLinkMappings != null && solLinkMappings.length > 0) {
            return solLinkMappings;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasGlobalEnabledFlag() {
        // True when any account holds a global row, not only one particular account.
        final SolLinkMapping[] linkMappings = ao.find(SolLinkMapping.class, Query.select().where("ENABLED_FOR_ALL = ?", Boolean.TRUE));
        if (linkMappings != null && linkMappings.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SolLinkMapping[] findByProject(final String projectKey) {
        // Global enabled mappings included!
        final SolLinkMapping[] solLinkMappings = ao.find(SolLinkMapping.class, Query.select().where("PROJECT_KEY = ? OR ENABLED_FOR_ALL = ?", projectKey, Boolean.TRUE));
        // Because of the OR clause, project "P" returns its own rows plus every account's global
        // rows, so the result can be non-null even when no row names P.
        if (solLinkMappings != null && solLinkMappings.length > 0) {
            return solLinkMappings;
        } else {
            return null;
        }
    }

    // Checks only the given account's rows for the global flag; global rows carry no project key,
    // so the project lookup in create would not find them and this check covers that case.
    private boolean isAccountGloballyEnabled(final String accountId) {
        final SolLinkMapping[] linkMappings = ao.find(SolLinkMapping.class, Query.select().where("ACCOUNT_ID = ? AND ENABLED_FOR_ALL = ?", accountId, Boolean.TRUE));
        if (linkMappings != null && linkMappings.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void deleteAll(final String accountId) {
        final SolLinkMapping[] solLinkMappings = findByAccount(accountId);
        // Removes all of the account's rows in a single ao.delete call on the array; findByAccount
        // gives null when there are none, hence the check.
        if (solLinkMappings != null) ao.delete(solLinkMappings);
    }

    private SolLinkMapping[] findByAccountIdAndProjectKey(final String accountId, final String projectKey) {
        // Both conditions must hold, and create treats any match as an existing mapping.
        final SolLinkMapping[] solLinkMappings = ao.find(SolLinkMapping.class, Query.select().where("PROJECT_KEY = ? AND ACCOUNT_ID = ?", projectKey, accountId));
        if (solLinkMappings != null && solLinkMappings.length > 0) {
            return solLinkMappings;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteByAccountIdAndProjectKey(final String accountId, final String key) {
        final SolLinkMapping[] solLinkMappings = findByAccountIdAndProjectKey(accountId, key);
        // Deletes every matching row at once and does nothing if none match.
        if (solLinkMappings != null && solLinkMappings.length > 0) ao.delete(solLinkMappings);
    }
}
