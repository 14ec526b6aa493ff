/** Stand-in host: Jira's {@code SearchRequestService}; in-memory filters seeded from jira-data.json. */
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import org.springframework.stereotype.Component;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

@Component
public class Filters implements SearchRequestService {
    private final Map<Long, StandinFilter> filters = new LinkedHashMap<>();
    private final Users users;

    public Filters(JiraData data, Users users) {
        this.users = users;
        for (JiraData.SharedEntity e : data.filters) {
            filters.put(e.id, new StandinFilter(e));
        }
    }

    @Override
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext ctx, SharedEntitySearchParameters params,
            int pagePosition, int pageWidth) {
        return SharedEntities.search(filters.values(), ctx.getLoggedInUser(), users, params, pagePosition, pageWidth);
    }

    @Override
    public Collection<SearchRequest> getFavouriteFilters(User user) {
        String name = Users.nameOf(user);
        return filters.values().stream().filter(f -> f.getFavouriteOf().contains(name)).collect(Collectors.toList());
    }

    @Override
    public Collection<SearchRequest> getOwnedFilters(User user) {
        return SharedEntities.owned(filters.values(), user);
    }

    /** The filter of that id, null if none. */
    public StandinFilter get(Long id) {
        return filters.get(id);
    }
}
