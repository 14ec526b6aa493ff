package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.tx.Transactional;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;

/**
 * Account data access object interface.
 */
@Transactional
public interface SolAccountDao {
    /**
     * Find account by id.
     *
     * @param id Database id.
     * @return Account.
     */
    SolAccount findById(int id);

    /**
     * Find account by account id.
     *
     * @param accountId Account id.
     * @return Account.
     */
    SolAccount findByAccountId(String accountId);

    /**
     * Get all accounts.
     *
     * @return Accounts.
     */
    SolAccount[] getAll();

    /**
     * Delete account by database id.
     *
     * @param id Database id.
     */
    void deleteById(int id);

    /**
     * Create or update account.
     *
     * @param accountId Account id.
     * @param userKey User key.
     * @param description Description.
     * @param status Status.
     * @param hostname Hostname.
     * @param port Port.
     * @param contextPath Context-path.
     * @param username Plugin username.
     * @param password Plugin password.
     * @param gatewayUrl Gateway url.
     * @param headerParams Header parameters.
     * @param testPath Test path.
     * @return Account.
     */
    SolAccount createOrUpdate(String accountId, String userKey, String description, SolAccountStatus status, String hostname, String port, String contextPath, String username, String password, String gatewayUrl, String headerParams, String testPath);

    /**
     * Update token of account.
     *
     * @param accountId Account id.
     * @param token Token to set.
     * @return Account.
     */
    SolAccount updateToken(String accountId, String token);

    /**
     * Delete account.
     *
     * @param solAccount Account to delete.
     */
    void delete(SolAccount solAccount);

    /**
     * Delete all accounts.
     */
    void deleteAll();
}
