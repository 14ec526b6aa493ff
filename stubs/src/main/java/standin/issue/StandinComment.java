/** Stand-in host: a comment on an issue (Jira's Comment). */
package standin.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class StandinComment implements Comment {
    private final Long id;
    private final Issue issue;
    private final String body;
    private final ApplicationUser author;
    private final Date created;

    StandinComment(Long id, Issue issue, String body, ApplicationUser author, Date created) {
        this.id = id;
        this.issue = issue;
        this.body = body;
        this.author = author;
        this.created = created;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    /**
     * Jira gives the last editor and edit time from these two getters. Here comments are never
     * edited, so they repeat the author and the creation date.
     */
    @Override
    public ApplicationUser getUpdateAuthorApplicationUser() {
        return author;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getUpdated() {
        return created;
    }

    /** Visible to all: no group or role restriction. */
    @Override
    public String getGroupLevel() {
        return null;
    }

    @Override
    public Long getRoleLevel() {
        return null;
    }

    @Override
    public String toString() {
        return "Comment " + id + " on " + issue + " by " + author + ": " + body;
    }
}
