/*
 * Sends single HTTP GET, POST, PUT or DELETE calls. Each public verb method builds the target URI
 * with its query parameters, creates a client configured for that URI and the optional
 * credentials, and adds headers and an optional JSON body. It then hands the request to
 * executeRestCall, which runs it against a cookie store the caller may pass in. When the same
 * store is passed to several calls, cookies set by one response are sent with the next call.
 */
package de.galmelin.jira.plugins.sol.clients;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a new HttpClient for every call, closed after it, and returns the whole exchange as a
 * RestCallResult. The Jira user logged in before the call is set back afterwards.
 */
public class SimpleRestClient  {
	
	private final static Logger LOG = LoggerFactory.getLogger(SimpleRestClient.class);
	
	/**
	 * Basic credentials are configured only when both username and password are non-blank; if
	 * either is blank or null, the client sends no credentials. They are bound to AuthScope.ANY,
	 * so they apply to whatever host the request targets.
	 */
	private HttpClient getHttpClient(String username, String password, URI uri) throws Exception {
		HttpClientBuilder httpclientBuilder = HttpClients.custom();

		if (StringUtils.isNoneBlank(username, password)) {
			httpclientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
			
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

			httpclientBuilder = httpclientBuilder.setDefaultCredentialsProvider(credsProvider);
		}

		if (StringUtils.equalsIgnoreCase(uri.getScheme(), "https")) {

			// For https the library's default SSL socket factory is set explicitly; plain http
			// keeps the builder's default.
			SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();

			httpclientBuilder = httpclientBuilder.setSSLSocketFactory(sslsf);
		}

		// Only the connect timeout is set, at 120000 ms (two minutes). How long the client waits
		// for response data is left at the library default.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(120000).build();

		httpclientBuilder = httpclientBuilder.setDefaultRequestConfig(requestConfig);
		// Routes go through the JVM's default ProxySelector, so system proxy settings apply to
		// these calls.
		httpclientBuilder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
		return httpclientBuilder.build();

	}

	/**
	 * addHeader appends rather than replaces, so a Content-Type in headerParams is sent alongside
	 * the one from addStandardHeaders, not instead of it. Null or empty maps add nothing.
	 */
	private void addHeader(Map<String, String> headerParams, HttpUriRequest request) {
		if (headerParams != null && !headerParams.isEmpty()) {
			for (Map.Entry<String, String> entry : headerParams.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Used by get, post and put, but not by delete.
	 */
	private void addStandardHeaders(HttpUriRequest request) {
		request.addHeader("Content-Type", "application/json; charset=utf-8");
	}

	/**
	 * Parameters are appended to any query already in the URL, in the map's iteration order, and
	 * are encoded when the URI is built. A malformed URL throws URISyntaxException before any
	 * client is created.
	 */
	private URI buildURI(String url, Map<String, String> urlParams) throws URISyntaxException {

		URIBuilder uriBuilder = new URIBuilder(url);

		if (urlParams != null && !urlParams.isEmpty()) {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				uriBuilder.addParameter(entry.getKey(), entry.getValue());
			}
		}

		return uriBuilder.build();
	}
	
	/**
	 * Consumes whatever is left of the response entity. A null response, as when execute threw, is
	 * skipped.
	 */
	private void closeQuietly(HttpResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
	
	/**
	 * The result is built inside the try, so the bodies are already read into strings before the
	 * finally block consumes the entity and closes the client. Without a caller store, a fresh
	 * BasicCookieStore is used, and afterwards it can be reached only through the returned result.
	 */
	private RestCallResult executeRestCall(HttpClient client, HttpUriRequest request, CookieStore cookieStore) {
		
		CookieStore cookieStoreToUse = new BasicCookieStore();
		if (cookieStore != null) {
			cookieStoreToUse = cookieStore;
		}

		// Captured before the call so the finally block has the user to put back; if no user was
		// logged in, nothing is restored.
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

		HttpContext httpContext = new BasicHttpContext();
		// COOKIE_STORE is the context attribute HttpClient reads cookies from and updates
		// with response cookies.
		httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStoreToUse);

		HttpResponse response = null;
		try {
			response = client.execute(request, httpContext);

			if (LOG.isTraceEnabled()) {
				for (Cookie cookie : cookieStoreToUse.getCookies()) {
					LOG.trace("[TWXC]cookie key: " + cookie.getName());
					LOG.trace("[TWXC]cookie value:" + cookie.getValue());
				}
			}
			return RestCallResult.create(request, response, cookieStoreToUse);
		} catch (IOException ex) {
			// IOException is rethrown unchecked, so callers get a RuntimeException while the
			// finally block still releases the response and the client.
			throw new RuntimeException(ex);
		} finally {
			closeQuietly(response);
			// the client is built for this call alone, so its connections are released with it
			HttpClientUtils.closeQuietly(client);
			// restore the Jira user that was logged in before the call
			if (loggedInUser != null) {
				ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(loggedInUser);
			}
		}
		
	}
	
	public RestCallResult get(String url, String username, String password, Map<String, String> headerParams,
			Map<String, String> urlParams, CookieStore cookieStore ) throws Exception {

		
		LOG.debug("[TWXC]GET Request to " + url);
		
		URI uri = buildURI(url, urlParams);
		LOG.debug("[TWXC]GET Complete Url is:  " + uri.toASCIIString());
		HttpClient client = getHttpClient(username, password, uri);
		// The request carries the JSON Content-Type header even though a GET sends no body.
		HttpGet get = new HttpGet(uri);
		addStandardHeaders(get);
		addHeader(headerParams, get);
		
		return executeRestCall(client, get, cookieStore);
	}
	
	public RestCallResult post(String url, String username, String password, Map<String, String> headerParams,
			Map<String, String> urlParams, String json, CookieStore cookieStore)
			throws Exception {
		
		LOG.debug("[TWXC]POST Request to " + url);
		LOG.debug("[TWXC]POST Data " + json);
		
		URI uri = buildURI(url, urlParams);
		LOG.debug("[TWXC]POST Complete Url is:  " + uri.toASCIIString());
		HttpClient client = getHttpClient(username, password, uri);
		HttpPost post = new HttpPost(uri);
		addStandardHeaders(post);
		addHeader(headerParams, post);
		
		// A null, empty or whitespace-only json sends the request without a body; otherwise the
		// string goes out as a JSON entity.
		if (StringUtils.isNoneBlank(json)) {
			HttpEntity reqEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
			post.setEntity(reqEntity);
		}
		
		return executeRestCall(client, post, cookieStore);
	}
	
	public RestCallResult put(String url, String username, String password, Map<String, String> headerParams,
			Map<String, String> urlParams, String json, CookieStore cookieStore) throws Exception {

		LOG.debug("[TWXC]PUT Request to " + url);
		LOG.debug("[TWXC]PUT Data " + json);
		
		URI uri = buildURI(url, urlParams);
		HttpClient client = getHttpClient(username, password, uri);
		HttpPut put = new HttpPut(uri);
		addStandardHeaders(put);
		
		addHeader(headerParams, put);
		

		if (StringUtils.isNoneBlank(json)) {
			HttpEntity reqEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
			put.setEntity(reqEntity);
		}

		return executeRestCall(client, put, cookieStore);
	}

	
	public RestCallResult delete(String url, String username, String password, Map<String, String> headerParams,
			Map<String, String> urlParams, CookieStore cookieStore) throws Exception {
		
		LOG.debug("[TWXC]DELETE Request to " + url);
		
		URI uri = buildURI(url, urlParams);
		HttpClient client = getHttpClient(username, password, uri);
		// No standard headers and no body are added, so a DELETE carries only the caller's
		// headers.
		HttpDelete delete = new HttpDelete(uri);
		addHeader(headerParams, delete);
	
		return executeRestCall(client, delete, cookieStore);
		
	}


	/***
	 * Sends basic credentials with the first request instead of waiting for an auth challenge
	 */
	static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

		/**
		 * Registered with addInterceptorFirst, so it runs ahead of the other request interceptors.
		 * When no scheme has been chosen yet, it looks up the credentials for the target host and
		 * port, which AuthScope.ANY matches, and sets a Basic scheme with them on the target auth
		 * state.
		 */
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
			AuthState authState = (AuthState) context.getAttribute(HttpClientContext.TARGET_AUTH_STATE);

			if (authState.getAuthScheme() == null) {
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute(HttpClientContext.CREDS_PROVIDER);

				HttpHost targetHost = (HttpHost) context.getAttribute(HttpClientContext.HTTP_TARGET_HOST);

				AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());

				Credentials creds = credsProvider.getCredentials(authScope);
				authState.update(new BasicScheme(), creds);

			}
		}
	}
	
}
