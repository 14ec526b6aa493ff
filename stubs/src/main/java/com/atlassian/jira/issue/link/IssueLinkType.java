/** Stand-in for Jira's IssueLinkType (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();

    String getName();
}
