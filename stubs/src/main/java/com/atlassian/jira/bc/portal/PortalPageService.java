/** Stand-in for Jira's PortalPageService (API type, only the members the plug-ins call). */
package com.atlassian.jira.bc.portal;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

import java.util.Collection;

public interface PortalPageService {
    SharedEntitySearchResult<PortalPage> search(JiraServiceContext ctx, SharedEntitySearchParameters params,
            int pagePosition, int pageWidth);

    Collection<PortalPage> getOwnedPortalPages(User user);

    PortalPage getSystemDefaultPortalPage();
}
