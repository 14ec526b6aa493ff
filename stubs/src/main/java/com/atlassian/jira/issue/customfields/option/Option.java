package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/** Stand-in for Jira's Option (API type; only the members the plug-ins call). */
public interface Option {
    Long getOptionId();

    String getValue();

    List<Option> getChildOptions();
}
