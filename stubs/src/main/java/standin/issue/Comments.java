/** Stand-in host: Jira's comments (CommentManager, CommentService), in memory, seeded from jira-data.json; a comment created with dispatchEvent publishes an IssueEvent. */
package standin.issue;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import standin.JiraData;
import standin.Users;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@Component
public class Comments implements CommentManager, CommentService {
    private static final Logger LOG = LoggerFactory.getLogger(Comments.class);

    private final List<StandinComment> comments = new ArrayList<>();
    private final Issues issues;
    private final StandinIssueService issueService;
    /**
     * Ids are counted in memory from this value, so the first seeded comment gets 10001; Jira
     * takes them from the database instead. Nothing is stored, so each start counts from here
     * again.
     */
    private long lastId = 10000;

    public Comments(JiraData data, Issues issues, Users users, StandinIssueService issueService) {
        this.issues = issues;
        this.issueService = issueService;
        for (JiraData.Issue i : data.issues) {
            for (JiraData.Comment c : i.comments) {
                comments.add(new StandinComment(++lastId, issues.getIssueObject(i.id), c.body, users.getUser(c.author),
                        c.created == null ? new Date() : Issues.timestamp(c.created)));
            }
        }
    }

    @Override
    public synchronized Comment getCommentById(Long commentId) {
        return comments.stream().filter(c -> c.getId().equals(commentId)).findFirst().orElse(null);
    }

    @Override
    public synchronized List<Comment> getComments(Issue issue) {
        return comments.stream().filter(c -> c.getIssue().getId().equals(issue.getId())).collect(Collectors.toList());
    }

    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        StandinComment comment;
        synchronized (this) {
            comment = new StandinComment(++lastId, issues.getIssueObject(issue.getId()), body, author, new Date());
            comments.add(comment);
        }
        LOG.info("Comment added to {} by {}: {}", issue.getKey(), author == null ? null : author.getName(), body);
        if (dispatchEvent) {
            issueService.publish(comment.getIssue(), author, comment, null, EventType.ISSUE_COMMENTED_ID);
        }
        return comment;
    }
}
