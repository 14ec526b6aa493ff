/** Stand-in for Jira's CustomFieldManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

public interface CustomFieldManager {
    /** By id such as {@code customfield_10000}; null if there is none. */
    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObject(Long id);

    List<CustomField> getCustomFieldObjects();

    Collection<CustomField> getCustomFieldObjectsByName(String name);
}
