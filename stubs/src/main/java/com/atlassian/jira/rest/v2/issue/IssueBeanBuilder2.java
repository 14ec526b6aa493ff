/** Stand-in for Jira's IssueBeanBuilder2 (API type; only the members the plug-ins call). */
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.Issue;

public interface IssueBeanBuilder2
{
    IssueBean build(Issue issue);
}
