/*
 * Adds a web link to a Jira issue unless the issue already has a remote link with the same title.
 * The current links are read once through RemoteIssueLinkService and compared by title. A new link
 * is then validated and created with the service's two-step API, all as the given user. A failure
 * in either step is written to the log and reported as false.
 */
package de.galmelin.jira.plugins.sol.services;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class SolRemoteLinkService {

    private static final Logger LOG = Logger.getLogger(SolRemoteLinkService.class);

    @ComponentImport
    private final RemoteIssueLinkService remoteIssueLinkService;

    @Autowired
    public SolRemoteLinkService(final RemoteIssueLinkService remoteIssueLinkService) {
        this.remoteIssueLinkService = remoteIssueLinkService;
    }

    /**
     * Reads the issue's current remote links as the given user; creation is also validated and run
     * as that user.
     *
     * @return true if the link exists or was created, false if its validation or creation failed
     */
    public boolean createWebLink(ApplicationUser user, final Issue issue, final String title, final String url) {

        final RemoteIssueLinkService.RemoteIssueLinkListResult remoteLinkResult = remoteIssueLinkService.getRemoteIssueLinksForIssue(user, issue);
        final List<RemoteIssueLink> remoteLinks = remoteLinkResult.getRemoteIssueLinks();

        return createWebLinkInternal(user, issue, remoteLinks, url, title);
    }

    /**
     * Only the title decides whether a link exists: if a link titled "Docs" points to a different
     * URL, no new link is created and the result is still true.
     */
    private boolean createWebLinkInternal(final ApplicationUser user, final Issue issue, final List<RemoteIssueLink> remoteLinks, final String url, final String linkTitle) {

        if (!linkExists(linkTitle, remoteLinks)) {
            final RemoteIssueLink remoteIssueLink = new RemoteIssueLinkBuilder()
                    .issueId(issue.getId())
                    .iconUrl(null)
                    .url(url)
                    .title(linkTitle)
                    .build();

            // create accepts only a validation result, so validation must run first; an invalid
            // result ends with false and its errors logged.
            final RemoteIssueLinkService.CreateValidationResult validationResult = remoteIssueLinkService.validateCreate(user, remoteIssueLink);

            if (validationResult.isValid()) {
                LOG.debug("[TWXC]Creating link: " + linkTitle);
                final RemoteIssueLinkService.RemoteIssueLinkResult createLinkResult = remoteIssueLinkService.create(user, validationResult);

                if (createLinkResult.isValid()) {
                    // Appends the created link to the list read at the start, keeping that list in
                    // step with the issue for this call.
                    remoteLinks.add(createLinkResult.getRemoteIssueLink());
                } else {
                    logErrorCollection(createLinkResult.getErrorCollection());
                    return false;
                }
            } else {
                logErrorCollection(validationResult.getErrorCollection());
                return false;
            }
        }
        return true;
    }

    private boolean linkExists(final String linkTitle, final List<RemoteIssueLink> remoteLinks) {

        // StringUtils.equals is null-safe: two null titles match, and a null title never matches a
        // non-null one.
        for (RemoteIssueLink remoteLink : remoteLinks) {
            if (StringUtils.equals(remoteLink.getTitle(), linkTitle)) {
                LOG.debug("[TWXC]Link already exists: " + linkTitle);
                return true;
            }
        }
        LOG.debug("[TWXC]New link: " + linkTitle);
        return false;
    }

    /**
     * Errors of a failed validation or creation are written at error level.
     */
    private void logErrorCollection(final ErrorCollection errorCollection) {

        // A null collection logs nothing; general messages are written first, then field errors as
        // key - value.
        if (errorCollection != null) {
            for (String errorMessage : errorCollection.getErrorMessages()) {
                LOG.error("[TWXC]errorMessage: " + errorMessage);
            }
            for (Map.Entry<String, String> error : errorCollection.getErrors().entrySet()) {
                LOG.error("[TWXC]error: " + error.getKey() + " - " + error.getValue());
            }
        }
    }
}
