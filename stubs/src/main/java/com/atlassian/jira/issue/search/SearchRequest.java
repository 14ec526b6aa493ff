/** Stand-in for Jira's SearchRequest (a filter) (API type, only the members the plug-ins call). */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;

public interface SearchRequest extends SharedEntity {
}
