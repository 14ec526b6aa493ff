/** Stand-in for Jira's ProjectComponent (API type; only the members the plug-ins call). */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
    Long getId();

    String getName();
}
