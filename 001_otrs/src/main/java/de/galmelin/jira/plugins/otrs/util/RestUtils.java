/*
 * Wraps Apache HttpClient for JSON HTTP calls: getRequest turns a method name, a URI and optional
 * JSON into a request with timeouts, and getResponseHandler turns the reply into its body text or
 * an HttpResponseException. The five-argument makeRequest ties these together: it builds a client
 * with or without credentials, sends one request with DEFAULT_TIMEOUT, and closes the client. The
 * three-argument makeRequest lets callers reuse their own client, which they must then close
 * themselves.
 */
package de.galmelin.jira.plugins.otrs.util;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RestUtils {

    private static final Logger LOG = Logger.getLogger(RestUtils.class);

    /**
     * Milliseconds; getRequest applies it to the socket, connect and connection-request timeouts.
     */
    public static final Integer DEFAULT_TIMEOUT = 10000;

    /**
     * Private, so the class is used only through its static methods.
     */
    private RestUtils() {

    }

    /**
     * The caller owns the returned client and must close it.
     */
    public static CloseableHttpClient getHttpClient() {
        return HttpClients.createDefault();
    }

    /**
     * Offers the credentials for any host, port and realm through AuthScope.ANY; the caller must
     * close the client.
     */
    public static CloseableHttpClient getHttpClient(final String username, final String password) {

        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(username, password));
        return HttpClients.custom()
                .setDefaultCredentialsProvider(credentialsProvider)
                .build();
    }

    /**
     * Matches messageType exactly and case-sensitively against GET, POST, PATCH, PUT and DELETE;
     * anything else, e.g. "get", logs a warning and returns null. The JSON body is attached only
     * for POST, PATCH and PUT and is ignored for GET and DELETE.
     */
    public static HttpUriRequest getRequest(final String uri, final @Nullable String json,
            final String messageType, final @Nullable Integer timeout) {
        HttpUriRequest request = null;
        if (StringUtils.equals(messageType, "GET")) {
            request = new HttpGet(uri);
        } else if (StringUtils.equals(messageType, "POST")) {
            final HttpPost postRequest = new HttpPost(uri);
            addJsonToRequest(postRequest, json);
            request = postRequest;
        } else if (StringUtils.equals(messageType, "PATCH")) {
            final HttpPatch patchRequest = new HttpPatch(uri);
            addJsonToRequest(patchRequest, json);
            request = patchRequest;
        } else if (StringUtils.equals(messageType, "PUT")) {
            final HttpPut putRequest = new HttpPut(uri);
            addJsonToRequest(putRequest, json);
            request = putRequest;
        } else if (StringUtils.equals(messageType, "DELETE")) {
            request = new HttpDelete(uri);
        } else {
            LOG.warn("[getRequest] unsupported message type: " + messageType);
        }
        // A null or negative timeout leaves the client's defaults in place; a value such as 10000
        // sets all three timeouts to 10 s, and 0 means no timeout in HttpClient. The cast holds
        // because every request built above extends HttpRequestBase.
        if (request != null && timeout != null && timeout >= 0) {
            final RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(timeout)
                    .setConnectTimeout(timeout)
                    .setConnectionRequestTimeout(timeout)
                    .build();
            ((HttpRequestBase) request).setConfig(config);
        }

        LOG.debug("[getRequest] request: " + request);
        LOG.debug("[getRequest] json: " + json);

        return request;
    }

    /**
     * Blank JSON (null, empty or whitespace) leaves the request without a body; otherwise the
     * string is sent as ContentType.APPLICATION_JSON, which carries the UTF-8 charset.
     */
    private static void addJsonToRequest(final HttpEntityEnclosingRequest request, final @Nullable String json) {
        if (StringUtils.isNotBlank(json)) {
            final HttpEntity reqEntity = new StringEntity(json, ContentType.APPLICATION_JSON);

            request.setEntity(reqEntity);
        }
    }

    /**
     * A blank username gives a client without credentials; otherwise the client gets credentials
     * with the password as given. Non-2xx replies surface as HttpResponseException, and an
     * unsupported messageType yields null.
     */
    public static String makeRequest(final @Nullable String username, final @Nullable String password,
            final String uri, final @Nullable String json, final String messageType) throws IOException {

        String response = null;
        CloseableHttpClient httpClient;
        if (StringUtils.isBlank(username)) {
            httpClient = getHttpClient();
        } else {
            httpClient = getHttpClient(username, password);
        }
        // The finally block closes the client even when building or executing the request throws.
        try {
            final HttpUriRequest request = getRequest(uri, json, messageType, RestUtils.DEFAULT_TIMEOUT);

            response = RestUtils.makeRequest(httpClient, request, RestUtils.getResponseHandler());
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
        return response;
    }

    /**
     *
     * @param httpClient has to be closed manually
     */
    public static String makeRequest(final HttpClient httpClient, final HttpUriRequest request,
            final ResponseHandler<String> responseHandler) throws IOException {
        // Any null argument is logged, and null is returned instead of an exception. Executing
        // with a ResponseHandler lets HttpClient consume the entity and release the connection
        // after the handler runs.
        String response = null;
        if (httpClient != null && request != null && responseHandler != null) {
            response = httpClient.execute(request, responseHandler);
            LOG.debug("[makeRequest] response: " + response);
        } else {
            LOG.warn("[makeRequest] Could not make request: httpClient=" + httpClient + " request=" + request + " responseHandler=" + responseHandler);
        }

        return response;
    }

    /**
     * Returns the body for statuses 200 to 299, or null if there is no entity, e.g. a 204. Any
     * other status throws HttpResponseException with the status code and with the body as its
     * message, e.g. 404 with its error text.
     */
    public static ResponseHandler<String> getResponseHandler() {
        return new ResponseHandler<String>() {

            @Override
            public String handleResponse(final HttpResponse response) throws IOException {
                final StatusLine statusLine = response.getStatusLine();
                LOG.debug("[handleResponse] statusLine: " + statusLine);
                final int status = statusLine.getStatusCode();
                final HttpEntity entity = response.getEntity();
                LOG.debug("[handleResponse] entity: " + entity);
                // The body is read before the status check, so error responses still carry it in
                // the exception.
                final String responseString = entity != null ? EntityUtils.toString(entity) : null;
                if (status >= 200 && status < 300) {
                    return responseString;
                } else {
                    throw new HttpResponseException(status, responseString);
                }
            }
        };
    }

}
