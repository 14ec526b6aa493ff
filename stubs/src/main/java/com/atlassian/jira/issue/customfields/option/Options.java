package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/** Stand-in for Jira's Options (API type; only the members the plug-ins call). */
public interface Options {
    List<Option> getRootOptions();
}
