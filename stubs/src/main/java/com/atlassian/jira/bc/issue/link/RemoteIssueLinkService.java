/** Stand-in for Jira's RemoteIssueLinkService (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;

public interface RemoteIssueLinkService {
    RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue);

    CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink);

    RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult createValidationResult);

    /** A remote link, or the errors why there is none. */
    class RemoteIssueLinkResult extends ServiceResultImpl {
        private final RemoteIssueLink remoteIssueLink;

        public RemoteIssueLinkResult(ErrorCollection errorCollection, RemoteIssueLink remoteIssueLink) {
            super(errorCollection);
            this.remoteIssueLink = remoteIssueLink;
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return remoteIssueLink;
        }
    }

    /** The remote link to create, when valid. */
    class CreateValidationResult extends RemoteIssueLinkResult {
        public CreateValidationResult(ErrorCollection errorCollection, RemoteIssueLink remoteIssueLink) {
            super(errorCollection, remoteIssueLink);
        }
    }

    /** The remote links of an issue; the list may be added to by the caller. */
    class RemoteIssueLinkListResult extends ServiceResultImpl {
        private final List<RemoteIssueLink> remoteIssueLinks;

        public RemoteIssueLinkListResult(ErrorCollection errorCollection, List<RemoteIssueLink> remoteIssueLinks) {
            super(errorCollection);
            this.remoteIssueLinks = remoteIssueLinks;
        }

        public List<RemoteIssueLink> getRemoteIssueLinks() {
            return remoteIssueLinks;
        }
    }
}
