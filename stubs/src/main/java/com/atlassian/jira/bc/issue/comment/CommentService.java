package com.atlassian.jira.bc.issue.comment;

/** Stand-in for Jira's CommentService (API type; only the members the plug-ins call). */
public interface CommentService {
}
