/** Stand-in for Jira's JiraBaseUrls (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
    /** The base URL of the REST API version 2, e.g. {@code http://host/jira/rest/api/2/}. */
    String restApi2BaseUrl();
}
