/** Stand-in for Jira's CustomFieldType (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

/**
 * A custom field type.
 *
 * @param <T> the type of the field's value
 * @param <S> the type of a single value of the field
 */
public interface CustomFieldType<T, S> {
    /** The type's key, e.g. {@code com.pyxis.greenhopper.jira:gh-sprint}. */
    String getKey();

    S getSingularObjectFromString(String string) throws FieldValidationException;

    String getStringFromSingularObject(S singularObject);
}
