/** Stand-in for Jira's RemoteIssueLinkBuilder (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.link;

/**
 * Builds a remote issue link from eight values set by chained calls; unlike Jira's builder, it has
 * no setters for application or status details, and copying keeps only these eight.
 */
public class RemoteIssueLinkBuilder {
    private Long id;
    private Long issueId;
    private String globalId;
    private String title;
    private String summary;
    private String url;
    private String iconUrl;
    private String relationship;

    public RemoteIssueLinkBuilder() {
    }

    /** Starts from a copy of the given link. */
    public RemoteIssueLinkBuilder(RemoteIssueLink link) {
        id = link.getId();
        issueId = link.getIssueId();
        globalId = link.getGlobalId();
        title = link.getTitle();
        summary = link.getSummary();
        url = link.getUrl();
        iconUrl = link.getIconUrl();
        relationship = link.getRelationship();
    }

    public RemoteIssueLinkBuilder id(Long id) {
        this.id = id;
        return this;
    }

    public RemoteIssueLinkBuilder issueId(Long issueId) {
        this.issueId = issueId;
        return this;
    }

    public RemoteIssueLinkBuilder globalId(String globalId) {
        this.globalId = globalId;
        return this;
    }

    public RemoteIssueLinkBuilder title(String title) {
        this.title = title;
        return this;
    }

    public RemoteIssueLinkBuilder summary(String summary) {
        this.summary = summary;
        return this;
    }

    public RemoteIssueLinkBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RemoteIssueLinkBuilder iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public RemoteIssueLinkBuilder relationship(String relationship) {
        this.relationship = relationship;
        return this;
    }

    public RemoteIssueLink build() {
        return new RemoteIssueLink(id, issueId, globalId, title, summary, url, iconUrl, relationship);
    }
}
