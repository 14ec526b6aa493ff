/** Stand-in host: Jira's {@code PortalPageService}; in-memory dashboards seeded from jira-data.json. */
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.portal.PortalPageService;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import org.springframework.stereotype.Component;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@Component
public class Dashboards implements PortalPageService {
    private final Map<Long, StandinDashboard> dashboards = new LinkedHashMap<>();
    private final Long systemDefaultId;
    private final Users users;

    public Dashboards(JiraData data, Users users) {
        this.users = users;
        for (JiraData.SharedEntity e : data.dashboards) {
            dashboards.put(e.id, new StandinDashboard(e));
        }
        this.systemDefaultId = data.systemDefaultDashboard;
    }

    @Override
    public SharedEntitySearchResult<PortalPage> search(JiraServiceContext ctx, SharedEntitySearchParameters params,
            int pagePosition, int pageWidth) {
        return SharedEntities.search(dashboards.values(), ctx.getLoggedInUser(), users, params, pagePosition,
                pageWidth);
    }

    @Override
    public Collection<PortalPage> getOwnedPortalPages(User user) {
        return SharedEntities.owned(dashboards.values(), user);
    }

    @Override
    public PortalPage getSystemDefaultPortalPage() {
        // This is null when jira-data.json names no system default dashboard, whereas Jira itself
        // always has a system default dashboard to return.
        return systemDefaultId == null ? null : dashboards.get(systemDefaultId);
    }

    /** The dashboard of that id, null if none. */
    public StandinDashboard get(Long id) {
        return dashboards.get(id);
    }
}
