/** Stand-in for Jira's AttachmentUtils (API type; only the members the plug-ins call). */
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;

import java.io.File;

public final class AttachmentUtils
{
    private AttachmentUtils()
    {
    }

    /**
     * The file of an attachment in Jira's attachment store:
     * {@code <jira.home>/data/attachments/<project key>/<issue key>/<file name>}.
     */
    public static File getAttachmentFile(Issue issue, Attachment attachment)
    {
        final String homePath = ComponentAccessor.getComponent(JiraHome.class).getHomePath();
        final File issueDir = new File(new File(new File(new File(homePath, "data"), "attachments"),
                issue.getProjectObject().getKey()), issue.getKey());
        return new File(issueDir, attachment.getFilename());
    }
}
