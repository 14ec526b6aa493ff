/** Stand-in for Jira's Attachment (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.attachment;

public interface Attachment {
    String getFilename();

    String getMimetype();
}
