/*
 * Stores and reads SolAccount rows through Active Objects and is exported as the SolAccountDao
 * service. Rows are found by database id or by the accountId column, and that accountId lookup
 * also drives both writes. createOrUpdate upserts a whole account and updateToken changes only the
 * token. Each removal, including deleteById and deleteAll, goes through delete.
 */
package de.galmelin.jira.plugins.sol.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Account DAO implementation.
 */
@ExportAsService(SolAccountDao.class)
@JiraComponent
public class SolAccountDaoImpl implements SolAccountDao {
	/**
	 * Atlassian Active Objects.
	 */
	@ComponentImport
	private final ActiveObjects ao;

	/**
	 * AO data access object constructor.
	 *
	 * @param ao AO instance.
	 */
	@Autowired
	public SolAccountDaoImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public SolAccount findById(int id) {
		return ao.get(SolAccount.class, id);
	}

	@Override
	public SolAccount[] getAll() {
		return ao.find(SolAccount.class);
	}

	@Override
	public void deleteById(int id) {
		SolAccount solAccount = findById(id);
		if (solAccount != null) {
			delete(solAccount);
		}
	}

	@Override
	public SolAccount findByAccountId(String accountId) {
        // Only an exact match counts; exactly one row is returned, and zero or several matches
        // both give null.
        Query query = Query.select().where("ACCOUNT_ID = ?", accountId);
		SolAccount[] dataEntries = ao.find(SolAccount.class, query);
		if (dataEntries != null && dataEntries.length == 1) {
			return dataEntries[0];
		}
		return null;
	}

	@Override
	public SolAccount createOrUpdate(String accountId, String userKey, String description, SolAccountStatus status, String hostname, String port, String contextPath, String username, String password, String gatewayUrl, String headerParams, String testPath) {
		// accountId is the upsert key: a null lookup creates a new row, otherwise the found row is
		// overwritten.
		SolAccount solAccount = findByAccountId(accountId);
		if (solAccount == null) {
			solAccount = ao.create(SolAccount.class);
		}

		// Every column except the token is replaced with the given values, so a null argument
		// clears that column.
		solAccount.setAccountId(accountId);
		solAccount.setUserKey(userKey);
		solAccount.setDescription(description);
		solAccount.setStatus(status);
		solAccount.setHostname(hostname);
		solAccount.setPort(port);
		solAccount.setContextPath(contextPath);
		solAccount.setUsername(username);
		solAccount.setPassword(password);
		solAccount.setGatewayUrl(gatewayUrl);
		solAccount.setHeaderParams(headerParams);
		solAccount.setTestPath(testPath);
		solAccount.save();

		return solAccount;
	}

	@Override
	public SolAccount updateToken(String accountId, String token) {
		// The token is kept apart from createOrUpdate, which never touches it. An unknown
		// accountId saves nothing and returns null.
		SolAccount solAccount = findByAccountId(accountId);
		if (solAccount != null) {
			solAccount.setToken(token);
			solAccount.save();
		}

		return solAccount;
	}

	@Override
	public void delete(SolAccount solAccount) {
		ao.delete(solAccount);
	}

	@Override
	public void deleteAll() {
		// Rows are deleted one by one through delete, so each goes through the same Active Objects
		// call as a single delete.
		SolAccount[] allAccounts = getAll();
		for (SolAccount account : allAccounts) {
			delete(account);
		}
	}
}
