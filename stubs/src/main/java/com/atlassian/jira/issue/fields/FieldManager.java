/** Stand-in for Jira's FieldManager (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager {
    /** A system or custom field by id, null if there is none. */
    Field getField(String id);

    CustomField getCustomField(String id);

    OrderableField<?> getOrderableField(String id);

    Set<OrderableField> getOrderableFields();

    Set<NavigableField> getAllAvailableNavigableFields() throws FieldException;
}
