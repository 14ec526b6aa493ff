/*
 * Carries one account's settings between the configuration service and its callers as thirteen
 * plain strings. They are filled either through the all-argument constructor or through the
 * no-argument constructor and the setters. Getters hand back exactly what was stored: no method
 * trims, parses, validates, encodes or decodes a value, so null, empty and malformed text pass
 * through unchanged. The only logic is the text built by toString, which lists eleven of the
 * fields.
 */
package de.galmelin.jira.plugins.sol.configuration;

/**
 * Flat data holder for one account. The status is the name of a SolAccountStatus constant and
 * the password is Base64 text, as the configuration service writes and reads them.
 */
public class SolAccountWrapper {

    private String accountId;

    private String userKey;

    private String description;

    /**
     * Kept as text rather than as the enum, so any string is accepted here, including a name that
     * matches no constant.
     */
    private String status;

    private String hostname;

    /**
     * Text, not a number: an empty or non-numeric port is stored as given, and a caller that needs
     * an int must parse it.
     */
    private String port;

    private String contextPath;

    private String username;

    /**
     * Base64 of the password's UTF-8 bytes, "" for a blank password.
     */
    private String password;

    private String gatewayUrl;

    private String token;

    private String headerParams;

    private String testPath;

    /**
     * All thirteen arguments are String and positional, so a swapped pair compiles without error.
     */
    public SolAccountWrapper(String accountId, String userKey, String description, String status, String hostname, String port, String contextPath,
            String username, String password, String gatewayUrl, String token, String headerParams, String testPath) {
        super();
        // Each argument goes straight into the field of the same name, in signature order; nothing
        // is checked, so a null argument leaves that field null.
        this.accountId = accountId;
        this.userKey = userKey;
        this.description = description;
        this.status = status;
        this.hostname = hostname;
        this.port = port;
        this.contextPath = contextPath;
        this.username = username;
        // Stored as passed, with no encoding step, so the caller supplies the Base64 text
        // described on the field.
        this.password = password;
        this.gatewayUrl = gatewayUrl;
        this.token = token;
        this.headerParams = headerParams;
        this.testPath = testPath;
    }

    /**
     * Every field stays null until it is set.
     */
    public SolAccountWrapper() {
        super();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * No encoding happens here either: a raw password set through this setter stays raw.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    public void setGatewayUrl(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(String headerParams) {
        this.headerParams = headerParams;
    }

    public String getTestPath() {
        return testPath;
    }

    public void setTestPath(String testPath) {
        this.testPath = testPath;
    }

    /**
     * Fields are concatenated directly, so any null field prints as the word null.
     */
    @Override
    public String toString() {
        // The encoded password and the token are left out.
        return "SolAccountWrapper [accountId=" + accountId + ", userKey=" + userKey + ", description=" + description + ", status=" + status
                + ", hostname=" + hostname + ", port=" + port + ", contextPath=" + contextPath + ", username=" + username + ", gatewayUrl="
                + gatewayUrl + ", headerParams=" + headerParams + ", testPath=" + testPath + "]";
    }
}
