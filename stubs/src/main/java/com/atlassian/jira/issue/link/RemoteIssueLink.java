/** Stand-in for Jira's RemoteIssueLink (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.link;

public class RemoteIssueLink {
    private final Long id;
    private final Long issueId;
    private final String globalId;
    private final String title;
    private final String summary;
    private final String url;
    private final String iconUrl;
    private final String relationship;

    /**
     * Keeps only these eight values; Jira's RemoteIssueLink also carries others, such as the icon
     * title and the application type and name.
     */
    public RemoteIssueLink(Long id, Long issueId, String globalId, String title, String summary, String url, String iconUrl, String relationship) {
        this.id = id;
        this.issueId = issueId;
        this.globalId = globalId;
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.iconUrl = iconUrl;
        this.relationship = relationship;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getRelationship() {
        return relationship;
    }

    @Override
    public String toString() {
        return "RemoteIssueLink[id=" + id + ", issueId=" + issueId + ", title=" + title + ", url=" + url + "]";
    }
}
