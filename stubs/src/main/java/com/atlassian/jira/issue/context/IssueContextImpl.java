/** Stand-in for Jira's IssueContextImpl (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.context;

/** A project and issue type; the stand-in's custom fields have one configuration for every context, so it keeps neither. */
public class IssueContextImpl implements IssueContext {
    public IssueContextImpl(Long projectId, String issueTypeId) {
    }
}
