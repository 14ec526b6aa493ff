/*
 * Task contract: initialize from an account id, data and extras; execute reports a boolean.
 */
package de.galmelin.jira.plugins.sol.tasks;

public interface SolTask {
	void initialize(String accountId, String data, Object... additionalData) throws Exception;
	boolean execute();
}
