/** Stand-in for Jira's JSONObject (API type; only the members the plug-ins call). */
package com.atlassian.jira.util.json;

public class JSONObject
{
    private final org.json.JSONObject delegate;

    public JSONObject()
    {
        this.delegate = new org.json.JSONObject();
    }

    /** Parses {@code source} as a JSON object. */
    public JSONObject(String source) throws JSONException
    {
        try
        {
            this.delegate = new org.json.JSONObject(source);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e.getMessage(), e);
        }
    }

    private JSONObject(org.json.JSONObject delegate)
    {
        this.delegate = delegate;
    }

    public boolean has(String key)
    {
        return delegate.has(key);
    }

    /** The value of {@code key} as text, or "" when there is none. */
    public String optString(String key)
    {
        return delegate.optString(key);
    }

    /** @throws JSONException when there is no value for {@code key} */
    public String getString(String key) throws JSONException
    {
        try
        {
            return delegate.get(key).toString();
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /** @throws JSONException when the value of {@code key} is missing or no object */
    public JSONObject getJSONObject(String key) throws JSONException
    {
        try
        {
            return new JSONObject(delegate.getJSONObject(key));
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public JSONObject put(String key, Object value) throws JSONException
    {
        try
        {
            delegate.put(key, JSONArray.unwrap(value));
            return this;
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e.getMessage(), e);
        }
    }

    org.json.JSONObject unwrap()
    {
        return delegate;
    }

    /** The object as JSON text, indented by {@code indentFactor} spaces per level. */
    public String toString(int indentFactor) throws JSONException
    {
        return delegate.toString(indentFactor);
    }

    @Override
    public String toString()
    {
        return delegate.toString();
    }
}
