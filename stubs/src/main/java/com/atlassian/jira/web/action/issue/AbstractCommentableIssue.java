/** Stand-in for Jira's AbstractCommentableIssue (API type; only the members the plug-ins call). */
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserUtil;

/** Base of the web actions that comment on the selected issue. */
public class AbstractCommentableIssue extends AbstractIssueSelectAction
{
    private static final long serialVersionUID = 1L;

    private String comment;

    /** Takes the services of Jira's comment screen; the stand-in's plain comment form needs none of them. */
    public AbstractCommentableIssue(SubTaskManager subTaskManager, FieldScreenRendererFactory fieldScreenRendererFactory,
            FieldManager fieldManager, ProjectRoleManager projectRoleManager, CommentService commentService, UserUtil userUtil)
    {
    }

    /** The request parameter {@code comment}: the text of the comment. */
    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
