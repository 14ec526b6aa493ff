package com.atlassian.jira.issue.attachment;

/** Stand-in for Jira's Attachment (API type; only the members the plug-ins call). */
public interface Attachment {
    String getFilename();

    String getMimetype();
}
