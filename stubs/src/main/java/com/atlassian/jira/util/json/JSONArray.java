/** Stand-in for Jira's JSONArray (API type; only the members the plug-ins call). */
package com.atlassian.jira.util.json;

import java.util.Collection;

public class JSONArray
{
    private final org.json.JSONArray delegate;

    /** An array of the values of {@code collection} (maps become objects, collections arrays). */
    public JSONArray(Collection<?> collection)
    {
        this.delegate = new org.json.JSONArray(collection);
    }

    static Object unwrap(Object value)
    {
        if (value instanceof JSONObject)
            return ((JSONObject) value).unwrap();
        if (value instanceof JSONArray)
            return ((JSONArray) value).delegate;
        return value;
    }

    @Override
    public String toString()
    {
        return delegate.toString();
    }
}
