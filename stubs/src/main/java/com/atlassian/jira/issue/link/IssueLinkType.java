package com.atlassian.jira.issue.link;

/** Stand-in for Jira's IssueLinkType (API type; only the members the plug-ins call). */
public interface IssueLinkType {
    Long getId();

    String getName();
}
