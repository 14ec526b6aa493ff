/** Stand-in for Jira's IssueLinkManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueLinkManager {
    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser user) throws CreateException;

    /** The link of the type from source to destination, null if there is none. */
    IssueLink getIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId);

    void removeIssueLink(IssueLink issueLink, ApplicationUser user);
}
