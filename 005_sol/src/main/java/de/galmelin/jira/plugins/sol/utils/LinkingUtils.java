/*
 * Wraps Jira's issue-link and remote-link services for creating, finding and deleting links
 * between issues and for attaching web links to one issue. Issue links are addressed by the triple
 * of source id, destination id and link type id, and the existence check is repeated before every
 * create, so calling createLink twice for the same triple creates only one link. Web links are
 * created only after a validation step, and their duplicate check compares titles against the
 * issue's current remote links. Failures are logged under the "[TWXC]" prefix and never thrown to
 * callers.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinkingUtils {

    private static final Logger LOG = Logger.getLogger(LinkingUtils.class);

    /**
     * Each imported Jira service is final and set once by the constructor; the getters below hand
     * out the same instances.
     */
    @ComponentImport
    private final transient IssueLinkTypeManager issueLinkTypeManager;
    @ComponentImport
    private final transient IssueLinkManager issueLinkManager;
    @ComponentImport
    private final transient IssueManager issueManager;
    @ComponentImport
    private final transient RemoteIssueLinkService remoteIssueLinkService;
    @ComponentImport
    private final transient JiraAuthenticationContext authenticationContext;

    @Autowired
    public LinkingUtils(IssueLinkTypeManager issueLinkTypeManager,
                        IssueLinkManager issueLinkManager,
                        IssueManager issueManager,
                        RemoteIssueLinkService remoteIssueLinkService,
                        JiraAuthenticationContext authenticationContext) {
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueLinkManager = issueLinkManager;
        this.issueManager = issueManager;
        this.remoteIssueLinkService = remoteIssueLinkService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Does nothing when a link of this type already runs from source to destination, and never
     * throws on failure; a CreateException is only logged, so callers cannot tell a failed create
     * from a skipped duplicate.
     */
    public void createLink(ApplicationUser user, IssueLinkType linkType, Issue sourceIssue, Issue destinationIssue) {

        if (!issueLinkExists(sourceIssue, destinationIssue, linkType)) {
            try {
                // The null argument leaves the link's sequence unset for the manager to decide.
                issueLinkManager.createIssueLink(sourceIssue.getId(), destinationIssue.getId(), linkType.getId(), null, user);
            } catch (CreateException e) {
                LOG.error("[TWXC]Failed to create issue link.", e);
            }
        }
    }

    /**
     * Has no effect if no link of the given type joins the two issues in this direction; a link in
     * the reverse direction is not found here.
     */
    public void deleteIssueLink(ApplicationUser user, Issue sourceIssue, Issue destinationIssue, IssueLinkType linkType) {

        IssueLink issueLink = this.getIssueLinkManager().getIssueLink(sourceIssue.getId(),
                destinationIssue.getId(), linkType.getId());
        if(issueLink != null) {
            deleteLink(user, issueLink);
        }
    }

    public void deleteLink(ApplicationUser user, IssueLink link) {
        issueLinkManager.removeIssueLink(link, user);
    }

    public IssueLinkType getLinkTypeById(Long linkTypeId) {
        return this.getIssueLinkTypeManager().getIssueLinkType(linkTypeId);
    }

    /**
     * Parses the id first, so "12" looks up type 12, while a null or non-numeric string gives null
     * (with an error logged by getLong) instead of an exception.
     */
    public IssueLinkType getLinkTypeById(String linkTypeId) {
        Long id = getLong(linkTypeId);
        if (id != null) {
            return getLinkTypeById(id);
        }
        return null;
    }

    /**
     * The manager's name lookup is filtered again with a case-insensitive comparison, and the
     * first type that passes is returned; null means no type carried that name, for example when
     * the collection is empty.
     */
    public Long getLinkTypeIdByName(String linkTypeName) {
        Collection<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypesByName(linkTypeName);
        for (IssueLinkType issueLinkType : linkTypes) {
            if (StringUtils.equalsIgnoreCase(linkTypeName, issueLinkType.getName())) {
                return issueLinkType.getId();
            }
        }
        return null;
    }

    /**
     * Same lookup as getLinkTypeIdByName but returns the whole type, so callers needing both name
     * and id avoid a second query.
     */
    public IssueLinkType getLinkTypeByName(String linkTypeName) {
        Collection<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypesByName(linkTypeName);
        for (IssueLinkType issueLinkType : linkTypes) {
            if (StringUtils.equalsIgnoreCase(linkTypeName, issueLinkType.getName())) {
                return issueLinkType;
            }
        }
        return null;
    }

    /**
     * Returns null when no such directed link exists, which is the same check issueLinkExists and
     * deleteIssueLink rely on.
     */
    public IssueLink getIssueLink(Issue sourceIssue, Issue destinationIssue, IssueLinkType linkType) {
        return getIssueLinkManager().getIssueLink(sourceIssue.getId(),
                destinationIssue.getId(), linkType.getId());
    }

    /**
     * Loads the issue's current remote links as the given user so the title check in
     * createSecureWebLink sees what already exists; the user must be allowed to see the issue's
     * links for that list to be complete.
     */
    public void createSimpleWebLinks(ApplicationUser user, Issue issue, String url, String title) {
        LOG.debug("[TWXC][createSimpleWebLinks] title: " + title);
        LOG.debug("[TWXC][createSimpleWebLinks] url: " + url);

        RemoteIssueLinkService.RemoteIssueLinkListResult remoteLinkResult =
                remoteIssueLinkService.getRemoteIssueLinksForIssue(user, issue);

        List<RemoteIssueLink> remoteLinks = remoteLinkResult.getRemoteIssueLinks();

        createSecureWebLink(user, issue, remoteLinks, url, title);


    }


    /**
     * Duplicates are judged by title alone: a second call with title "Spec" but a different URL
     * creates nothing. Creation runs in two steps, validateCreate then create with its result, and
     * errors from either step are logged, not returned.
     */
    private void createSecureWebLink(ApplicationUser user, Issue issue, List<RemoteIssueLink> remoteLinks, String url, String linkTitle) {
        if (!remoteLinkExists(linkTitle, remoteLinks)) {
            // create the object which describes the link
            RemoteIssueLink remoteIssueLink = new RemoteIssueLinkBuilder()
                    .issueId(issue.getId())
                    .iconUrl(null)
                    .url(url)
                    .title(linkTitle).build();

            RemoteIssueLinkService.CreateValidationResult validationResult = remoteIssueLinkService.validateCreate(user, remoteIssueLink);
            if (validationResult.isValid()) {
                LOG.debug("[TWXC][createWebLink] Creating link: " + linkTitle);
                RemoteIssueLinkService.RemoteIssueLinkResult createLinkResult = remoteIssueLinkService.create(user, validationResult);
                if (createLinkResult.isValid()) {
                    // Appending the new link to the passed list lets a later title check against
                    // the same list see it without reloading.
                    remoteLinks.add(createLinkResult.getRemoteIssueLink());
                } else {
                    logErrorCollection(createLinkResult.getErrorCollection());
                }

            } else {
                logErrorCollection(validationResult.getErrorCollection());
            }
        }
    }

    public IssueLinkTypeManager getIssueLinkTypeManager() {
        return issueLinkTypeManager;
    }

    public IssueLinkManager getIssueLinkManager() {
        return issueLinkManager;
    }

    public IssueManager getIssueManager() {
        return issueManager;
    }

    /**
     * Titles are compared with exact, case-sensitive equality, so "Spec" and "spec" count as
     * different links; an empty list always yields false.
     */
    private boolean remoteLinkExists(String linkTitle, List<RemoteIssueLink> remoteLinks) {
        for (RemoteIssueLink remoteLink : remoteLinks) {
            if (StringUtils.equals(remoteLink.getTitle(), linkTitle)) {
                LOG.debug("[TWXC]remote link already exists: " + linkTitle);
                return true;
            }
        }
        LOG.debug("[TWXC]New remote link: " + linkTitle);
        return false;
    }

    /**
     * A non-null link for the exact source, destination and type triple means the link exists;
     * links of other types between the same issues do not count.
     */
    private boolean issueLinkExists(Issue sourceIssue, Issue destinationIssue, IssueLinkType linkType) {
        IssueLink issueLink = this.getIssueLinkManager().getIssueLink(sourceIssue.getId(),
                destinationIssue.getId(), linkType.getId());
        if(issueLink != null) {
            LOG.debug("[TWXC]issue link already exists: " + issueLink);
            return true;
        }
        return false;
    }

    /**
     * Logs general messages first, then field-keyed errors as "key - value", one log line each, so
     * a validation failure tied to a field such as the URL shows which field failed.
     */
    private void logErrorCollection(ErrorCollection errorCollection) {
        for (String errorMessage : errorCollection.getErrorMessages()) {
            LOG.error("[TWXC]errorMessage: " + errorMessage);
        }
        for (Map.Entry<String, String> error : errorCollection.getErrors().entrySet()) {
            LOG.error("[TWXC]error: " + error.getKey() + " - " + error.getValue());
        }
    }

    /**
     * Any parse failure, including a null value or a number outside the long range, is caught and
     * logged, and null is returned.
     */
    private Long getLong(String value) {
        Long longValue = null;
        try {
            longValue = Long.parseLong(value);
        } catch (Exception e) {
            LOG.error("Value could not be parsed as number (long).", e);
        }
        return longValue;
    }
}
