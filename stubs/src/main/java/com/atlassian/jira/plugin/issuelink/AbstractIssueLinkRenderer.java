/** Stand-in for Jira's AbstractIssueLinkRenderer (API type; only the members the plug-ins call). */
package com.atlassian.jira.plugin.issuelink;

import com.atlassian.jira.issue.link.RemoteIssueLink;

import java.util.Map;

public abstract class AbstractIssueLinkRenderer
{
    /** The context of the link's view as first rendered. */
    public abstract Map<String, Object> getInitialContext(RemoteIssueLink remoteIssueLink, Map<String, Object> context);

    /** The context of the link's view when it loads asynchronously. */
    public Map<String, Object> getFinalContext(RemoteIssueLink remoteIssueLink, Map<String, Object> context)
    {
        throw new UnsupportedOperationException("getFinalContext() is used only when requiresAsyncLoading() is true");
    }

    public boolean requiresAsyncLoading(RemoteIssueLink remoteIssueLink)
    {
        return false;
    }

    public boolean shouldDisplay(RemoteIssueLink remoteIssueLink)
    {
        return true;
    }
}
