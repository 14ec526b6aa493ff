/** Stand-in for Jira's RequestMethod (API type; only the members the plug-ins call). */
package com.atlassian.jira.security.request;

public enum RequestMethod
{
    GET,
    POST
}
