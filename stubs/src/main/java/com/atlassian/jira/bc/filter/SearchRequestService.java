/** Stand-in for Jira's SearchRequestService (API type, only the members the plug-ins call). */
package com.atlassian.jira.bc.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

import java.util.Collection;

public interface SearchRequestService {
    SharedEntitySearchResult<SearchRequest> search(JiraServiceContext ctx, SharedEntitySearchParameters params,
            int pagePosition, int pageWidth);

    Collection<SearchRequest> getFavouriteFilters(User user);

    Collection<SearchRequest> getOwnedFilters(User user);
}
