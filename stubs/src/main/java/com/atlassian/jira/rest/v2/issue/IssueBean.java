/** Stand-in for Jira's IssueBean (API type; only the members the plug-ins call). */
package com.atlassian.jira.rest.v2.issue;

import java.util.Map;

/** The REST (v2) form of an issue, written as JSON by Jackson: {@code id, key, self, fields, names, schema}. */
public class IssueBean
{
    private final String id;
    private final String key;
    private final String self;
    private final Map<String, Object> fields;
    private final Map<String, String> names;
    private final Map<String, Object> schema;

    /**
     * @param fields field id to its REST value
     * @param names  field id to its name (expand {@code names})
     * @param schema field id to its type description, e.g. {@code {"type":"array","items":"string"}} (expand {@code schema})
     */
    public IssueBean(String id, String key, String self, Map<String, Object> fields, Map<String, String> names,
            Map<String, Object> schema)
    {
        this.id = id;
        this.key = key;
        this.self = self;
        this.fields = fields;
        this.names = names;
        this.schema = schema;
    }

    public String getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getSelf()
    {
        return self;
    }

    public Map<String, Object> getFields()
    {
        return fields;
    }

    public Map<String, String> getNames()
    {
        return names;
    }

    public Map<String, Object> getSchema()
    {
        return schema;
    }
}
