/** Stand-in for Jira's AbstractIssueSelectAction (API type; only the members the plug-ins call). */
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/** Base of the web actions on one issue, selected by the request parameter {@code id} or {@code key}. */
public class AbstractIssueSelectAction extends JiraWebActionSupport
{
    private static final long serialVersionUID = 1L;

    private Long id;
    private String key;
    private transient MutableIssue issue;

    /** The request parameter {@code id}: the id of the issue to work on. */
    public void setId(Long id)
    {
        this.id = id;
        this.issue = null;
    }

    /** The request parameter {@code key}: the key of the issue to work on (used when no id is given). */
    public void setKey(String key)
    {
        this.key = key;
        this.issue = null;
    }

    /** The selected issue, found by id or else by key; null when neither finds one. */
    public MutableIssue getIssueObject()
    {
        if (issue == null)
        {
            final IssueManager issueManager = ComponentAccessor.getIssueManager();
            if (id != null)
                issue = issueManager.getIssueObject(id);
            else if (key != null)
                issue = issueManager.getIssueByCurrentKey(key);
        }
        return issue;
    }

    /** The path of the selected issue's page, below the context path: {@code /browse/<key>}. */
    public String getIssuePath()
    {
        return "/browse/" + getIssueObject().getKey();
    }
}
