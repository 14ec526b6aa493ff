package de.galmelin.jira.plugins.sol.ao;

import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * SOL account table.
 */
@Preload
public interface SolAccount extends Entity {

	/**
	 * Get accoun id.
	 *
	 * @return Account id.
	 */
	String getAccountId();

	/**
	 * Set account id.
	 *
	 * @param accountId Account id to set.
	 */
	void setAccountId(String accountId);

	/**
	 * Get user key.
	 *
	 * @return User key.
	 */
	String getUserKey();

	/**
	 * Set user key.
	 *
	 * @param userKey User key to set.
	 */
	void setUserKey(String userKey);

	/**
	 * Get description.
	 *
	 * @return Description.
	 */
	String getDescription();

	/**
	 * Set description.
	 *
	 * @param description Description to set.
	 */
	void setDescription(String description);

	/**
	 * Get status.
	 *
	 * @return Status.
	 */
	SolAccountStatus getStatus();

	/**
	 * Set status.
	 *
	 * @param status Status to set.
	 */
	void setStatus(SolAccountStatus status);

	/**
	 * Get hostname.
	 *
	 * @return Hostname.
	 */
	String getHostname();

	/**
	 * Set hostname.
	 *
	 * @param hostname Hostname to set.
	 */
	void setHostname(String hostname);

	/**
	 * Get port.
	 *
	 * @return Port.
	 */
	String getPort();

	/**
	 * Set port.
	 *
	 * @param port Port to set.
	 */
	void setPort(String port);

	/**
	 * Get context-path.
	 *
	 * @return Context-path.
	 */	
	String getContextPath();

	/**
	 * Set context-path.
	 *
	 * @param contextPath Context-path to set.
	 */	
    void setContextPath(String contextPath);
		
	/**
	 * Get plugin username.
	 *
	 * @return Plugin username.
	 */
	String getUsername();

	/**
	 * Set plugin username.
	 *
	 * @param username Plugin username.
	 */
	void setUsername(String username);

	/**
	 * Get plugin password.
	 *
	 * @return Plugin password.
	 */
	String getPassword();

	/**
	 * Set plugin password.
	 *
	 * @param password Plugin password.
	 */
	void setPassword(String password);

	/**
	 * Get gateway url.
	 *
	 * @return Gateway url.
	 */
	String getGatewayUrl();

	/**
	 * Set gateway url.
	 *
	 * @param gatewayUrl Gateway url.
	 */
	void setGatewayUrl(String gatewayUrl);

	/**
	 * Get session token.
	 *
	 * @return Session token.
	 */
	String getToken();

	/**
	 * Set session token.
	 *
	 * @param token Session token.
	 */
	void setToken(String token);

	/**
	 * Get header parameters.
	 *
	 * @return Header parameters.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getHeaderParams();

	/**
	 * Set header parameters.
	 *
	 * @param headerParams Header parameters to set.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setHeaderParams(String headerParams);

	/**
	 * Get test path.
	 *
	 * @return Test path.
	 */
	String getTestPath();

	/**
	 * Set test path.
	 *
	 * @param testPath Test path to set.
	 */
	void setTestPath(String testPath);
}
