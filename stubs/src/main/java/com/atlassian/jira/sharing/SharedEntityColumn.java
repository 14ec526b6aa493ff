package com.atlassian.jira.sharing;

/** Stand-in for Jira's SharedEntityColumn (API type, only the members the plug-ins call). */
public enum SharedEntityColumn {
    FAVOURITE_COUNT
}
