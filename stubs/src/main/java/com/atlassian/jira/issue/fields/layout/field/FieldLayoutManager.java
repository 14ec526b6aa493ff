/** Stand-in for Jira's FieldLayoutManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager {
    FieldLayout getFieldLayout(Issue issue) throws DataAccessException;
}
