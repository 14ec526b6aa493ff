/** Stand-in for Jira's CommentManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface CommentManager {
    Comment getCommentById(Long commentId);

    List<Comment> getComments(Issue issue);

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);
}
