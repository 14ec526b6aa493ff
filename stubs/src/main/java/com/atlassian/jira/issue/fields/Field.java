/** Stand-in for Jira's Field; comparable, as plug-ins keep fields in sorted sets (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.fields;

public interface Field extends Comparable<Field> {
    String getId();

    String getName();
}
