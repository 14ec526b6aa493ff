/* Stand-in host: Jira's FavouritesService on the in-memory dashboards and filters. */
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.favourites.FavouritesService;
import com.atlassian.jira.sharing.SharedEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in host: Jira's {@code FavouritesService} on the in-memory dashboards and filters; the favourite is
 * stored on the entity, for the context's user. Logs each favourite it adds.
 */
@Component
public class Favourites implements FavouritesService {
    private static final Logger LOG = LoggerFactory.getLogger(Favourites.class);

    private final Dashboards dashboards;
    private final Filters filters;

    public Favourites(Dashboards dashboards, Filters filters) {
        this.dashboards = dashboards;
        this.filters = filters;
    }

    @Override
    public boolean isFavourite(User user, SharedEntity entity) {
        StandinSharedEntity e = find(entity);
        return e != null && user != null && e.getFavouriteOf().contains(user.getName());
    }

    @Override
    public void addFavourite(JiraServiceContext ctx, SharedEntity entity) {
        StandinSharedEntity e = find(entity);
        String user = Users.nameOf(ctx.getLoggedInUser());
        if (e != null && user != null && e.addFavouriteOf(user)) {
            LOG.info("Favourite added: user " + user + ", " + kind(e) + " " + e);
        }
    }

    @Override
    public void removeFavourite(JiraServiceContext ctx, SharedEntity entity) {
        StandinSharedEntity e = find(entity);
        String user = Users.nameOf(ctx.getLoggedInUser());
        if (e != null && user != null && e.removeFavouriteOf(user)) {
            LOG.info("Favourite removed: user " + user + ", " + kind(e) + " " + e);
        }
    }

    private StandinSharedEntity find(SharedEntity entity) {
        if (entity instanceof StandinDashboard) {
            return dashboards.get(entity.getId());
        }
        if (entity instanceof StandinFilter) {
            return filters.get(entity.getId());
        }
        return null;
    }

    private static String kind(StandinSharedEntity e) {
        return e instanceof StandinDashboard ? "dashboard" : "filter";
    }
}
