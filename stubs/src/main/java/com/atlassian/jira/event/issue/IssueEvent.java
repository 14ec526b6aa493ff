/** Stand-in for Jira's IssueEvent (API type; only the members the plug-ins call). */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IssueEvent
{
    private final Issue issue;
    private final ApplicationUser user;
    private final Comment comment;
    private final Worklog worklog;
    private final GenericValue changeLog;
    private final Map<String, Object> params;
    private final Long eventTypeId;
    private final Date time;

    public IssueEvent(Issue issue, ApplicationUser user, Comment comment, Worklog worklog, GenericValue changeLog,
            Map<String, Object> params, Long eventTypeId)
    {
        this.issue = issue;
        this.user = user;
        this.comment = comment;
        this.worklog = worklog;
        this.changeLog = changeLog;
        this.params = params == null ? new HashMap<>() : params;
        this.eventTypeId = eventTypeId;
        this.time = new Date();
    }

    public Issue getIssue()
    {
        return issue;
    }

    /** The user who caused the event. */
    public ApplicationUser getUser()
    {
        return user;
    }

    /** The comment of a comment event, else null. */
    public Comment getComment()
    {
        return comment;
    }

    /** The worklog of a worklog event, else null. */
    public Worklog getWorklog()
    {
        return worklog;
    }

    /** The change group of an update (its related "ChildChangeItem"s are the changed fields), else null. */
    public GenericValue getChangeLog()
    {
        return changeLog;
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    public Long getEventTypeId()
    {
        return eventTypeId;
    }

    public Date getTime()
    {
        return time;
    }

    @Override
    public String toString()
    {
        return "IssueEvent[eventTypeId=" + eventTypeId + ", issue=" + issue + ", user=" + user + ", time=" + time + "]";
    }
}
