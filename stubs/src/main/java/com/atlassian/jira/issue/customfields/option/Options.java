/** Stand-in for Jira's Options (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options {
    List<Option> getRootOptions();
}
