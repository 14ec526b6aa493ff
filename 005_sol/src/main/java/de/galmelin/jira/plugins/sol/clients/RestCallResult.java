/*
 * Captures one finished HTTP exchange as strings and maps, so it can be logged, inspected or
 * serialised after the underlying request and response are gone. The static create factory copies
 * both header sets into maps with lower-cased names and reads the request and response entities
 * into strings. The getters then expose the raw values, the bodies parsed as JSON maps, and a 2xx
 * success flag. Only the cookie store stays mutable, so a caller can carry it into a later call.
 */
package de.galmelin.jira.plugins.sol.clients;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Simplified Jira REST call result format
 *
 */
@JsonSerialize(include=JsonSerialize.Inclusion.ALWAYS)
public class RestCallResult {
	
	private final static Logger LOG = LoggerFactory.getLogger(RestCallResult.class);
	
	@JsonProperty("requestHeaders")
	private final Map<String, String> requestHeaders;
	@JsonProperty("requestMethod")
	private final String requestMethod;
	@JsonProperty("requestUri")
	private final String requestUri;
	@JsonProperty("requestBody")
	private final String requestBody;
	@JsonProperty("responseHeaders")
	private final Map<String, String> responseHeaders;
	@JsonProperty("responseBody")
	private final String responseBody;
	@JsonProperty("statusCode")
	private final int statusCode;
	/**
	 * Unlike the other fields it is neither final nor annotated. It holds the store used during
	 * the call, which the caller may pass on to further calls.
	 */
	private CookieStore cookieStore;

	public RestCallResult(Map<String, String> requestHeaders, String requestMethod, String requestUri,
			String requestBody, Map<String, String> responseHeaders, String responseBody, int statusCode, CookieStore cookieStore) {
		this.requestHeaders = requestHeaders;
		this.requestMethod = requestMethod;
		this.requestUri = requestUri;
		this.requestBody = requestBody;

		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
		this.statusCode = statusCode;
		this.cookieStore = cookieStore;
	}

	/**
	 * Reads both bodies eagerly, so it must run before the response entity is consumed or closed.
	 * A failure to read either body is logged and leaves that body null instead of aborting.
	 */
	public static RestCallResult create(HttpUriRequest req, HttpResponse resp, CookieStore cookieStore) {
		Map<String, String> requestHeaderMap = getHeadersAsMap(req.getAllHeaders());
		Map<String, String> responseHeaderMap = getHeadersAsMap(resp.getAllHeaders());

		String requestBody = null;
		// Only requests that can carry an entity, such as POST and PUT, have a body to copy, so
		// GET and DELETE leave it null.
		if (req instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest reqEnc = (HttpEntityEnclosingRequest) req;
			try {
				HttpEntity reqEnt = reqEnc.getEntity();
				if (reqEnt != null) {
					requestBody = EntityUtils.toString(reqEnt);
				}
			} catch (Exception ex) {
				LOG.error("Could not parse request body", ex);
			}
		}
		String responseBody = null;
		try {

			HttpEntity ent = resp.getEntity();
			if (ent != null) {
				responseBody = EntityUtils.toString(ent);
			}
		} catch (Exception ex) {
			LOG.error("Could not parse repsonse body", ex);
		}

		return new RestCallResult(requestHeaderMap, req.getMethod(), req.getURI().toString(), requestBody,
				responseHeaderMap, responseBody, resp.getStatusLine().getStatusCode(), cookieStore);

	}

	/**
	 * Names are lower-cased, so lookups through the header-value getters need lower-case keys, for
	 * example "content-type" rather than "Content-Type". When a name repeats, as with several
	 * Set-Cookie headers, put keeps only the last value.
	 */
	private static Map<String, String> getHeadersAsMap(Header[] headers) {
		Map<String, String> headerMap = new HashMap<String, String>();

		for (Header h : headers) {
			headerMap.put(StringUtils.lowerCase(h.getName()), h.getValue());
		}

		return headerMap;
	}

	public String getRequestHeaderValue(String key) {
		return requestHeaders.get(key);
	}

	@SuppressWarnings("unused")
	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	@SuppressWarnings("unused")
	public String getRequestMethod() {
		return requestMethod;
	}

	@SuppressWarnings("unused")
	public String getRequestUri() {
		return requestUri;
	}

	@SuppressWarnings("unused")
	public String getRequestBody() {
		return requestBody;
	}

	@JsonProperty("requestBody") 

	public Map<String, Object> getRequestBodyAsMap() {
		// Only a JSON object parses here. A body such as "[1,2]" or plain text makes the
		// JSONObject constructor throw, and nothing in this method catches it.
		if (requestBody != null) {
			JSONObject json = new JSONObject(requestBody);

			return json.toMap();
		}
		return null;
	}

	@SuppressWarnings("unused")
	public String getResponseBody() {
		return responseBody;
	}

	@JsonProperty("responseBody")
	public Map<String, Object> getResponseBodyAsMap() {

		// A null body gives null. A body that is not a JSON object, such as an HTML error page,
		// comes back as a one-entry map under "nonJsonResponse" instead of throwing.
		if (responseBody != null) {
			JSONObject json = null;
			try {
				json = new JSONObject(responseBody);

			} catch (Exception ex) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("nonJsonResponse", responseBody);
				return map;
			}

			if (json != null) {
				return json.toMap();
			}

		}

		return null;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@JsonProperty("success")
	public boolean isSuccess() {
		// Only 2xx codes count as success: 204 gives true, while 302 or 404 give false.
		if (statusCode >= 200 && statusCode < 300) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	public String getResponseHeaderValue(String key) {
		return responseHeaders.get(key);
	}

	@SuppressWarnings("unused")
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	@SuppressWarnings("unused")
	public CookieStore getCookieStore() {
		return cookieStore;
	}

	@SuppressWarnings("unused")
	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	@Override
	public String toString() {
		return "RestCallResult [requestHeaders=" + requestHeaders + ", requestMethod=" + requestMethod
				+ ", requestUri=" + requestUri + ", requestBody=" + requestBody + ", responseHeaders=" + responseHeaders
				+ ", responseBody=" + responseBody + ", statusCode=" + statusCode + ", cookieStore=" + cookieStore + "]";
	}

}
