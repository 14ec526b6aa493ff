/** Stand-in host: Jira's issue links and remote (web) links (IssueLinkManager, IssueLinkTypeManager, RemoteIssueLinkService), in memory; link types from jira-data.json. */
package standin.issue;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.user.ApplicationUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.JiraData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Every user may link and see links; each link added is logged. */
@Component
public class Links implements IssueLinkManager, IssueLinkTypeManager, RemoteIssueLinkService {
    private static final Logger LOG = LoggerFactory.getLogger(Links.class);

    private final List<LinkType> types = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final List<RemoteIssueLink> remoteLinks = new ArrayList<>();
    private final Issues issues;
    private long lastRemoteId = 10000;

    public Links(JiraData data, Issues issues) {
        this.issues = issues;
        data.linkTypes.forEach(t -> types.add(new LinkType(t.id, t.name, t.outward)));
    }

    /**
     * The sequence, which Jira uses to order an issue's outward links, is ignored here, and so is
     * the user.
     */
    @Override
    public synchronized void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId,
            Long sequence, ApplicationUser user) throws CreateException {
        Issue source = issues.getIssueObject(sourceIssueId);
        Issue destination = issues.getIssueObject(destinationIssueId);
        LinkType type = (LinkType) getIssueLinkType(issueLinkTypeId);
        if (source == null || destination == null || type == null) {
            throw new CreateException("Cannot link issue " + sourceIssueId + " to " + destinationIssueId + " by type "
                    + issueLinkTypeId);
        }
        if (getIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId) == null) {
            links.add(new Link(sourceIssueId, destinationIssueId, type));
            LOG.info("Issue link created: {} {} {}", source.getKey(), type.outward, destination.getKey());
        }
    }

    @Override
    public synchronized IssueLink getIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId) {
        return links.stream().filter(l -> l.source.equals(sourceIssueId) && l.destination.equals(destinationIssueId)
                && l.type.getId().equals(issueLinkTypeId)).findFirst().orElse(null);
    }

    @Override
    public synchronized void removeIssueLink(IssueLink issueLink, ApplicationUser user) {
        if (links.remove(issueLink)) {
            LOG.info("Issue link removed: {}", issueLink);
        }
    }

    /** Host hook (the issue view): the issue's links as text, {@code SOURCE-KEY outward DESTINATION-KEY}. */
    public synchronized List<String> describeLinks(Issue issue) {
        return links.stream().filter(l -> l.source.equals(issue.getId()) || l.destination.equals(issue.getId()))
                .map(l -> issues.getIssueObject(l.source).getKey() + " " + l.type.outward + " "
                        + issues.getIssueObject(l.destination).getKey())
                .collect(Collectors.toList());
    }

    @Override
    public IssueLinkType getIssueLinkType(Long id) {
        return types.stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        return types.stream().filter(t -> t.getName().equalsIgnoreCase(name)).collect(Collectors.toList());
    }

    @Override
    public synchronized RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue) {
        return new RemoteIssueLinkListResult(new SimpleErrorCollection(), remoteLinks.stream()
                .filter(l -> l.getIssueId().equals(issue.getId())).collect(Collectors.toList()));
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (remoteIssueLink.getIssueId() == null || issues.getIssueObject(remoteIssueLink.getIssueId()) == null) {
            errors.addError("issueId", "The issue does not exist.");
        }
        if (remoteIssueLink.getUrl() == null || remoteIssueLink.getUrl().trim().isEmpty()) {
            errors.addError("url", "The URL is required.");
        }
        if (remoteIssueLink.getTitle() == null || remoteIssueLink.getTitle().trim().isEmpty()) {
            errors.addError("title", "The title is required.");
        }
        return new CreateValidationResult(errors, errors.hasAnyErrors() ? null : remoteIssueLink);
    }

    @Override
    public synchronized RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        if (!createValidationResult.isValid()) {
            return new RemoteIssueLinkResult(createValidationResult.getErrorCollection(), null);
        }
        RemoteIssueLink link = new RemoteIssueLinkBuilder(createValidationResult.getRemoteIssueLink())
                .id(++lastRemoteId).build();
        remoteLinks.add(link);
        LOG.info("Remote link created on {}: {} {}", issues.getIssueObject(link.getIssueId()), link.getTitle(),
                link.getUrl());
        return new RemoteIssueLinkResult(new SimpleErrorCollection(), link);
    }

    /** An issue link type. */
    public static final class LinkType implements IssueLinkType {
        private final Long id;
        private final String name;
        private final String outward;

        LinkType(Long id, String name, String outward) {
            this.id = id;
            this.name = name;
            this.outward = outward;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A link from a source issue to a destination issue. */
    public static final class Link implements IssueLink {
        private final Long source;
        private final Long destination;
        private final LinkType type;

        Link(Long source, Long destination, LinkType type) {
            this.source = source;
            this.destination = destination;
            this.type = type;
        }

        @Override
        public String toString() {
            return source + " " + type.outward + " " + destination;
        }
    }
}
