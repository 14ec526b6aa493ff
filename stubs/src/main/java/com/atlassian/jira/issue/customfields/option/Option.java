/** Stand-in for Jira's Option (API type; only the members the plug-ins call). */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option {
    Long getOptionId();

    String getValue();

    List<Option> getChildOptions();
}
