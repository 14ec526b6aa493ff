/** Stand-in for Jira's CommentService (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.issue.comment;

public interface CommentService {
}
