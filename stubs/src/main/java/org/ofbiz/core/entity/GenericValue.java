/** Stand-in for OfBiz entity engine's GenericValue (API type; only the members the plug-ins call). */
package org.ofbiz.core.entity;

import java.util.List;

public interface GenericValue
{
    /** The value of a field of this row. */
    Object get(String field);

    /** The rows related to this one by {@code relationName}. */
    List<GenericValue> getRelated(String relationName) throws GenericEntityException;
}
