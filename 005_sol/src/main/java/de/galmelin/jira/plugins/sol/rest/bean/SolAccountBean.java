/*
 * Holds one account as JavaBean properties, with a public no-argument constructor and a getter and
 * setter per field, which is the shape a JSON or form binder fills by name. Each getter returns
 * the value its setter last stored, with no conversion. Unlike the flat account holder of the
 * configuration package, the status is typed as the SolAccountStatus enum, and there is no token
 * property.
 */
package de.galmelin.jira.plugins.sol.rest.bean;

import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;

/**
 * An account as the account form and the account REST call send it. The property names are those
 * of the SolAccount entity, so the account page can show either. No field is validated and each
 * may be null.
 */
public class SolAccountBean {

	private String				accountId;
	private String				userKey;
	private String				description;
	/**
	 * An enum, not its name as text, so only one of its constants or null can be held.
	 */
	private SolAccountStatus	status;
	private String				hostname;
	/**
	 * Text, so an empty or non-numeric port is kept as given.
	 */
	private String				port;
	private String				contextPath;
	private String				username;
	/**
	 * Held exactly as set: this bean neither encodes nor decodes it.
	 */
	private String				password;
	private String				gatewayUrl;
	private String				headerParams;
	private String				testPath;

	// CONSTRUCTORS

	public SolAccountBean() {
	}

	// GETTER/SETTER

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(final String accountId) {
		this.accountId = accountId;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(final String userKey) {
		this.userKey = userKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public SolAccountStatus getStatus() {
		return status;
	}

	public void setStatus(final SolAccountStatus status) {
		this.status = status;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(final String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return port;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(final String contextPath) {
		this.contextPath = contextPath;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getGatewayUrl() {
		return gatewayUrl;
	}

	public void setGatewayUrl(final String gatewayUrl) {
		this.gatewayUrl = gatewayUrl;
	}

	public String getHeaderParams() {
		return headerParams;
	}

	public void setHeaderParams(final String headerParams) {
		this.headerParams = headerParams;
	}

	public String getTestPath() {
		return testPath;
	}

	public void setTestPath(final String testPath) {
		this.testPath = testPath;
	}

	/**
	 * A non-null status prints through the enum's toString, by default its constant name; any null
	 * field prints as null.
	 */
	@Override
	public String toString() {
		// The password is left out, so the bean can be logged.
		return "SolAccountBean [accountId=" + accountId + ", userKey=" + userKey + ", description=" + description + ", status=" + status + ", hostname="
				+ hostname + ", port=" + port + ", contextPath=" + contextPath + ", username=" + username + ", gatewayUrl=" + gatewayUrl + ", headerParams="
				+ headerParams + ", testPath=" + testPath + "]";
	}

}
