/*
 * Shared base for the admin servlets. It holds the application properties and user manager, and
 * gives subclasses the absolute base URL, the full request URI for login redirects, an admin check
 * and a context-relative URL builder.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractSolServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;

    public AbstractSolServlet(ApplicationProperties applicationProperties, UserManager userManager) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
    }

    protected String getBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /**
     * Rebuilds the full request URL with its query string, so the login page can send the user
     * back to the same page with the same parameters.
     */
    protected URI getUri(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder(request.getRequestURL());
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Anonymous requests have no user key and are refused; otherwise both system admins and
     * ordinary admins pass.
     */
    protected boolean isAuthorized(HttpServletRequest request) {
        UserKey userKey = userManager.getRemoteUserKey(request);
        return userKey != null && (userManager.isSystemAdmin(userKey) || userManager.isAdmin(userKey));
    }

    /**
     * Keeps only the path part of the jira.baseurl property and appends the target, so a base path
     * of /jira with target /x gives /jira/x.
     */
    protected String buildURL(String target) throws MalformedURLException {
        URL url = new URL(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        return url.getPath() + target;
    }

    protected UserManager getUserManager() {
        return this.userManager;
    }
}
