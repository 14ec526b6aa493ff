package de.galmelin.jira.plugins.sol.clients;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;

import de.galmelin.jira.plugins.sol.exceptions.SolException;

import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/***
 * Jira Connector class is responsible for building Jira request: authorization, token authentication, attachement file and etc. 
 *
 */
@JiraComponent
public class JiraConnector {
    private static final Logger LOG = LoggerFactory.getLogger(JiraConnector.class);

    @ComponentImport
    final TrustedRequestFactory<?> requestFactory;

    @Autowired
    public JiraConnector(TrustedRequestFactory<?> requestFactory) {
        this.requestFactory = requestFactory;
    }
    
    /***
     * highly simplified version for jira http calls
     * 
     * @param methodType - request method type: get, post, delete, put, option
     * @param url - Jira REST API resource URL 
     * @param json - request body part. Can be null for GET and DELETE requeest methods  
     * @param file - is used in attachment request
     * @param previousRequest - previous Jira request. Used for authorization and session information restore
     * @return response body, or "{}" if neither authorization nor session is available
     * @throws SolException if the request fails
     */
    public String executeHttpCall(Request.MethodType methodType, String url, String json, Path file, HttpServletRequest previousRequest) throws SolException {
    	  
    	JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
    	HttpSession session = previousRequest.getSession();
    	String authorization = previousRequest.getHeader("Authorization");
    	
    	LOG.debug("[TWXC]authenticationContext user: " + authenticationContext.getLoggedInUser());
    	LOG.debug("[TWXC]requestFactory: " + requestFactory);	
    	
    	LOG.trace("[TWXC]performing http {} to URL: {}, json: {}, file: {}", methodType, url, json, file);  
    	
        TrustedRequest request = requestFactory.createTrustedRequest(methodType, url);
        // Trusted-token authentication acts as the current Jira user, so a user must be logged in
        // when this runs.
        request.addTrustedTokenAuthentication("localhost",  ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getName());
        // An incoming Authorization header is forwarded unchanged. Without one, the call relies on
        // the session cookie added below.
        if(authorization != null) {
        	LOG.debug("[TWXC]authorization header present");
        	request.addHeader("Authorization", authorization);
        } else if (session != null){
        	LOG.debug("[TWXC]session id: " + session.getId());
        } else {
        	LOG.error("[TWXC]could find authorization nor session for internal rest call");
        	// Returns an empty JSON object instead of throwing, so callers that parse the result
        	// still get valid JSON.
        	return "{}";
        }
        // Every call carries the caller's session id as the JSESSIONID cookie.
        request.addHeader("cookie", "JSESSIONID=" + session.getId());
        request.addHeader("Accept", "application/json");
        // no-check tells Jira to skip its XSRF token check for this request.
        request.addHeader("X-Atlassian-Token", "no-check");  
        LOG.debug("[TWXC]request headers: " + request.getHeaders().keySet()); 
        LOG.debug("[TWXC]request: " + request);
        
        if (json != null) {
        	request.setEntity(json);
        }
        // A file turns the request into a multipart upload, so the JSON Content-Type is set only
        // when no file is attached.
        if (file != null) {
        	RequestFilePart filePart = new RequestFilePart(file.toFile(), "file");
        	request.setFiles(Collections.singletonList(filePart));
        } else {
        	request.addHeader("Content-Type", "application/json");
        }

        try {        	 
        	return request.execute();
        } catch (ResponseException e) {
        	LOG.debug("[TWXC]exception in request", e);
        	// The message includes method, URL and JSON body, so the failed call can be traced
        	// from the exception alone.
        	String message = String.format("%s in http %s to %s with json %s", e.getLocalizedMessage(), methodType, url, json);
            throw new SolException(message, e); 
        }
      
    }

    
}
