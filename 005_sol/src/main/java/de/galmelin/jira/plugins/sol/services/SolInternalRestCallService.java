/*
 * Sends GET, POST, PUT and DELETE calls on behalf of a stored account, which is looked up by id
 * through the account DAO. Each call first refuses unknown or inactive accounts and then takes one
 * of two routes. If the account has a gateway URL, it fetches a CSRF token with a GET to the
 * gateway and then POSTs a JSON envelope naming the real method, path and body, reusing the token
 * and the fetch's cookie store. Otherwise it builds a URL from the account (or from the given host
 * and port), adds the account's configured headers and a Basic Authorization header, and calls the
 * matching client method. The methods return null when the account is refused or the token fetch
 * fails, and one client instance is shared by all calls.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.galmelin.jira.plugins.sol.ao.SolAccount;
import de.galmelin.jira.plugins.sol.ao.dao.SolAccountDao;
import de.galmelin.jira.plugins.sol.clients.RestCallResult;
import de.galmelin.jira.plugins.sol.clients.SimpleRestClient;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;
import de.galmelin.jira.plugins.sol.licensing.LicenseValidityChecker;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SolInternalRestCallService {

    private static final String URL_SLASH = "/";
    private static final String FETCH_COMMAND = "Fetch";
    /**
     * Envelope for gateway calls: the slots take the HTTP method, the escaped path and the escaped
     * body, and Parameter is always sent empty. Example: PUT to "/a" with body {"x":1} gives {"d"
     * : {"Method" : "PUT", "Path" : "/a", "Parameter" : "", "Body" : "{\"x\":1}"}}.
     */
    private static final String GATEWAY_TEMPLATE = "{\"d\" : {\"Method\" : \"%s\", \"Path\" : \"%s\", \"Parameter\" : \"\", \"Body\" : \"%s\"}}";
    /**
     * Sent with the value Fetch to ask the gateway for a token, then read back from the response
     * to carry that token on the following POST.
     */
    private static final String X_CSRF_TOKEN = "x-csrf-token";
    private static final Logger LOG = LoggerFactory.getLogger(SolInternalRestCallService.class);

    /**
     * Not final so getRestClient can recreate it lazily; it is created once in the constructor and
     * shared by every call of this component.
     */
    private SimpleRestClient restClient;
    private final SolAccountDao solAccountDao;
    private final LicenseValidityChecker licenseValidityChecker;

    @Autowired
    public SolInternalRestCallService(final SolAccountDao solAccountDao, final LicenseValidityChecker licenseValidityChecker) {
        this.solAccountDao = solAccountDao;
        this.restClient = new SimpleRestClient();
        this.licenseValidityChecker = licenseValidityChecker;
    }

    /**
     * Host, port and urlParams only matter on the direct route; the gateway route ignores them and
     * carries the path inside the envelope.
     */
    public RestCallResult get(final String accountId, final String host, final String port, final String path, final Map<String, String> urlParams) throws Exception {

        SolAccount account = this.getAccount(accountId);
        // Unknown accounts and accounts with status INACTIVE end here with null, before any
        // request is made.
        if (!isAccountActive(accountId, account)) return null;
        RestCallResult result = null;
        if (StringUtils.isNotBlank(account.getGatewayUrl())) {

            // The json argument is null here; escapeJava returns null for null and String.format
            // prints it as the text null, so the envelope's Body reads "null".
            String jsonString = createGatewayJson(account, "GET", path, null);
            // A new token is fetched on every call; nothing is cached between calls.
            RestCallResult restCallResult = this.getFreshToken(account);

            // If the token fetch failed or was not successful, result stays null and no gateway
            // request is sent.
            if (restCallResult != null && restCallResult.isSuccess()) {
                String token = restCallResult.getResponseHeaderValue(X_CSRF_TOKEN);
                LOG.debug("[TWXC]got new token for account with id: " + account.getAccountId());
                Map<String, String> headerParams = this.addHeader(null, X_CSRF_TOKEN, token);
                this.addHeader(headerParams, "cwx-jira-user", this.getLoggedInUsername());
                // The gateway is always called with POST, and the real method is named only in the
                // envelope. The token fetch's cookie store is passed along so the POST runs in the
                // same session as the token.
                result = this.restClient.post(account.getGatewayUrl(), account.getUsername(), account.getPassword(), headerParams, null, jsonString, restCallResult.getCookieStore());

            }
        } else {

            String url = this.buildUrl(host, port, path, account);

            Map<String, String> headers = this.buildHeaders(account);

            String toEncode = account.getUsername() + ":" + account.getPassword();
            // Example: username "u" and password "p" give "u:p", which encodes to "dTpw", so the
            // header becomes "Basic dTpw".
            String encodedString = Base64.getEncoder().encodeToString(toEncode.getBytes());
            encodedString = "Basic " + encodedString;
            // Put after buildHeaders, so it replaces any Authorization row configured in the
            // account's header params.
            headers.put("Authorization", encodedString);

            result = this.restClient.get(url, account.getUsername(), account.getPassword(), headers, urlParams, null);
        }

        return result;
    }

    /**
     * Same flow as get, with json as the body: on the gateway route it is escaped into the
     * envelope, and on the direct route it is sent as is together with urlParams.
     */
    public RestCallResult post(final String accountId, final String host, final String port, final String path, final Map<String, String> urlParams, final String json) throws Exception {

        SolAccount account = this.getAccount(accountId);
        if (!isAccountActive(accountId, account)) return null;
        RestCallResult result = null;
        if (StringUtils.isNotBlank(account.getGatewayUrl())) {

            String jsonString = createGatewayJson(account, "POST", path, json);
            RestCallResult restCallResult = this.getFreshToken(account);

            if (restCallResult != null && restCallResult.isSuccess()) {
                String token = restCallResult.getResponseHeaderValue(X_CSRF_TOKEN);
                LOG.debug("[TWXC]got new token for account with id: " + account.getAccountId());
                Map<String, String> headerParams = this.addHeader(null, X_CSRF_TOKEN, token);
                this.addHeader(headerParams, "cwx-jira-user", this.getLoggedInUsername());
                result = this.restClient.post(account.getGatewayUrl(), account.getUsername(), account.getPassword(), headerParams, null, jsonString, restCallResult.getCookieStore());

            }
        } else {

            String url = this.buildUrl(host, port, path, account);

            Map<String, String> headers = this.buildHeaders(account);

            String toEncode = account.getUsername() + ":" + account.getPassword();
            String encodedString = Base64.getEncoder().encodeToString(toEncode.getBytes());
            encodedString = "Basic " + encodedString;
            headers.put("Authorization", encodedString);

            result = this.restClient.post(url, account.getUsername(), account.getPassword(), headers, urlParams, json, null);
        }
        return result;
    }

    /**
     * Same flow as post; only the direct route uses the client's put, while the gateway route
     * still sends POST with Method PUT in the envelope.
     */
    public RestCallResult put(final String accountId, final String host, final String port, final String path, final Map<String, String> urlParams, final String json) throws Exception {

        SolAccount account = this.getAccount(accountId);
        if (!isAccountActive(accountId, account)) return null;
        RestCallResult result = null;
        if (StringUtils.isNotBlank(account.getGatewayUrl())) {

            String jsonString = createGatewayJson(account, "PUT", path, json);
            RestCallResult restCallResult = this.getFreshToken(account);
            LOG.debug("[TWXC]fetch token restCallResult: " + restCallResult);
            if (restCallResult != null && restCallResult.isSuccess()) {
                String token = restCallResult.getResponseHeaderValue(X_CSRF_TOKEN);
                LOG.debug("[TWXC]got new token for account with id: " + account.getAccountId());
                Map<String, String> headerParams = this.addHeader(null, X_CSRF_TOKEN, token);
                this.addHeader(headerParams, "cwx-jira-user", this.getLoggedInUsername());
                result = this.restClient.post(account.getGatewayUrl(), account.getUsername(), account.getPassword(), headerParams, null, jsonString, restCallResult.getCookieStore());

            }
        } else {

            String url = this.buildUrl(host, port, path, account);

            Map<String, String> headers = this.buildHeaders(account);

            String toEncode = account.getUsername() + ":" + account.getPassword();
            String encodedString = Base64.getEncoder().encodeToString(toEncode.getBytes());
            encodedString = "Basic " + encodedString;
            headers.put("Authorization", encodedString);

            result = this.restClient.put(url, account.getUsername(), account.getPassword(), headers, urlParams, json, null);
        }
        return result;
    }


    /**
     * Same flow as get; the envelope names DELETE and carries no body.
     */
    public RestCallResult delete(final String accountId, final String host, final String port, final String path, final Map<String, String> urlParams) throws Exception {
        SolAccount account = getAccount(accountId);
        if (!isAccountActive(accountId, account)) return null;
        RestCallResult result = null;
        if (StringUtils.isNotBlank(account.getGatewayUrl())) {
            String jsonString = createGatewayJson(account, "DELETE", path, null);
            RestCallResult restCallResult = this.getFreshToken(account);
            if (restCallResult != null && restCallResult.isSuccess()) {
                String token = restCallResult.getResponseHeaderValue(X_CSRF_TOKEN);
                LOG.debug("[TWXC]got new token for account with id: " + account.getAccountId());
                Map<String, String> headerParams = this.addHeader(null, X_CSRF_TOKEN, token);
                this.addHeader(headerParams, "cwx-jira-user", this.getLoggedInUsername());
                result = this.restClient.post(account.getGatewayUrl(), account.getUsername(), account.getPassword(), headerParams, null, jsonString, restCallResult.getCookieStore());
            }
        } else {
            String url = this.buildUrl(host, port, path, account);
            Map<String, String> headers = this.buildHeaders(account);
            String toEncode = account.getUsername() + ":" + account.getPassword();
            String encodedString = Base64.getEncoder().encodeToString(toEncode.getBytes());
            encodedString = "Basic " + encodedString;
            headers.put("Authorization", encodedString);
            result = this.restClient.delete(url, account.getUsername(), account.getPassword(), headers, urlParams, null);
        }
        return result;
    }

    /**
     * Only status INACTIVE is refused here and any other status passes, unlike isAccountValid,
     * which requires ACTIVE.
     */
    private Boolean isAccountActive(String accountId, SolAccount account) {
        if (account == null) {
            LOG.error("[TWXC]Account with id: " + accountId + " is unknown");
            return Boolean.FALSE;
        }
        if (account.getStatus() == SolAccountStatus.INACTIVE) {
            LOG.debug("[TWXC]Account with id: " + accountId + " is inactive");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * True only when the license is valid, the account exists with status ACTIVE, and the
     * account's user key matches either the user's key or the user's name. A null user or an
     * unknown account gives false, and exceptions from the license check propagate.
     */
    public boolean isAccountValid(ApplicationUser user, final String accountId) throws Exception {
        SolAccount account = getAccount(accountId);
        if (licenseValidityChecker.isLicenseValid()
                && account != null
                && user != null
                && account.getStatus() == SolAccountStatus.ACTIVE) {
            if (StringUtils.equals(account.getUserKey(), user.getKey())
                    || StringUtils.equals(account.getUserKey(), user.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty path still adds a trailing slash, e.g. hostname "h", port "8080" gives "h:8080/".
     * An unknown account gives null.
     */
    public String getBaseUrlForAccountId(String accountId) {
        SolAccount account = getAccount(accountId);
        return account != null ? buildUrl(null, null, "", account) : null;
    }

    /**
     * Account settings win: if the account has a hostname, the host and port arguments are
     * ignored. Example: hostname "h", port "8080", context path "ctx/" and path "api" lose the
     * trailing slash, get a slash before "ctx" and before "api", and give "h:8080/ctx/api". A
     * context path or path that already starts with a slash gets no extra one.
     */
    private String buildUrl(String host, String port, final String path, final SolAccount account) {

        StringBuilder url = new StringBuilder();
        if (StringUtils.isNotBlank(account.getHostname())) {
            url.append(account.getHostname());
            if (StringUtils.isNotBlank(account.getPort())) {
                url.append(":" + account.getPort());
            }
            if (StringUtils.isNotBlank(account.getContextPath())) {
                String contextPath = account.getContextPath();
                contextPath = StringUtils.removeEnd(contextPath, URL_SLASH);
                if (!StringUtils.startsWith(contextPath, URL_SLASH)) {
                    url.append(URL_SLASH);
                }
                url.append(contextPath);
            }
        } else {
            url.append(host);
            if (StringUtils.isNotBlank(port)) {
                url.append(":" + port);
            }
        }
        if (!StringUtils.startsWith(path, URL_SLASH)) {
            url.append(URL_SLASH);
        }
        url.append(path);
        return url.toString();
    }

    /**
     * Header params are stored as one "Key: Value" row per line; key and value are stripped of
     * whitespace, and the value is all after the first colon. Null or empty text gives an empty map,
     * rows without a colon (such as empty lines) are skipped, and a later row with the same key
     * replaces an earlier one. The returned map is new and mutable.
     */
    private Map<String, String> buildHeaders(final SolAccount account) {

        Map<String, String> headers = new HashMap<>();
        String headerParams = account.getHeaderParams();
        String[] rows = StringUtils.split(headerParams, "\n");
        if (rows != null && rows.length > 0) {
            String key;
            String value;
            for (String row : rows) {
                // Example: the row " X-Id : a:b " gives key "X-Id" and value "a:b", because the
                // split stops after the first colon.
                String[] param = StringUtils.splitPreserveAllTokens(row, ":", 2);
                if (param.length == 2) {
                    key = StringUtils.strip(param[0]);
                    value = StringUtils.strip(param[1]);
                    headers.put(key, value);
                }
            }
        }
        return headers;
    }

    /**
     * Callers treat a null result as an unknown account.
     */
    private SolAccount getAccount(final String accountId) {

        return this.solAccountDao.findByAccountId(accountId);
    }

    /**
     * GETs the gateway URL with x-csrf-token set to Fetch, using the account's credentials; the
     * caller reads the token from the response headers and reuses the response's cookie store. Any
     * exception is logged and turned into null.
     */
    private RestCallResult getFreshToken(final SolAccount account) {

        Map<String, String> headerParams = this.addHeader(null, X_CSRF_TOKEN, FETCH_COMMAND);
        try {
            return this.getRestClient().get(account.getGatewayUrl(), account.getUsername(), account.getPassword(), headerParams, null, null);

        } catch (Exception e) {
            LOG.error("[TWXC]Could not get fresh Token for accountId: " + account.getAccountId(), e);
            return null;
        }
    }

    /**
     * Recreates the client if the field is null; the token fetch goes through here, while the
     * request methods read the field directly.
     */
    private SimpleRestClient getRestClient() {

        if (this.restClient == null) {
            this.restClient = new SimpleRestClient();
        }
        return restClient;
    }

    /**
     * Returns an empty string when no user is logged in, so the cwx-jira-user header is then sent
     * empty.
     */
    private String getLoggedInUsername() {

        String username = "";
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user != null) {
            username = user.getName();
        }
        return username;
    }

    /**
     * Creates the map when given null and returns it, so the first call starts a map and later
     * calls add to the same one; an existing key is overwritten.
     */
    private Map<String, String> addHeader(Map<String, String> headerParams, final String key, final String value) {

        LOG.debug("[TWXC]add header key: " + key);
        if (headerParams == null) {
            headerParams = new HashMap<>();
        }
        headerParams.put(key, value);
        return headerParams;
    }

    /**
     * escapeJava turns quotes, backslashes and line breaks into escape sequences, so the path and
     * body stay inside their JSON string slots.
     */
    private String createGatewayJson(final SolAccount account, final String method, final String path, final String json) {

        return String.format(GATEWAY_TEMPLATE, method, StringEscapeUtils.escapeJava(path), StringEscapeUtils.escapeJava(json));
    }
}
