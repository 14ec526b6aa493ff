/** Stand-in for Jira's SharedEntityColumn (API type, only the members the plug-ins call). */
package com.atlassian.jira.sharing;

public enum SharedEntityColumn {
    FAVOURITE_COUNT
}
