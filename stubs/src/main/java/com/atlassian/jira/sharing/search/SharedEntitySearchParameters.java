/** Stand-in for Jira's SharedEntitySearchParameters (the getters are read by the stand-in services) (API type, only the members the plug-ins call). */
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public interface SharedEntitySearchParameters {
    String getName();

    String getDescription();

    String getUserName();

    SharedEntityColumn getSortColumn();

    boolean isAscendingSort();
}
