package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;

/** Stand-in for Jira's SearchRequest (a filter) (API type, only the members the plug-ins call). */
public interface SearchRequest extends SharedEntity {
}
