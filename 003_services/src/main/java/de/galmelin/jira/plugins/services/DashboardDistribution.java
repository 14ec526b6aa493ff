/*
 * Runs as a scheduled service. For every user, it searches dashboards with filters from its
 * configuration and adds each match the user neither owns nor already has as a favourite to that
 * user's favourites. The system default dashboard is left out. init loads the name, username and
 * description filters before any run. run calls distributeDashboards, which builds the search
 * parameters once and reuses them for every user. It uses filter to drop owned pages and logs the
 * start and the elapsed time.
 */
package de.galmelin.jira.plugins.services;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.favourites.FavouritesService;
import com.atlassian.jira.bc.portal.PortalPageService;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.util.UserUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class DashboardDistribution extends AbstractService {

    private final Logger log = Logger.getLogger(DashboardDistribution.class);

    private static final String PROP_NAME = "dashboardname";
    private static final String PROP_USERNAME = "username";
    private static final String PROP_DESCRIPTION = "description";

    /**
     * These hold the configured search filters and are filled in init; an empty string means that
     * filter is not applied.
     */
    private String dashboard_dashboardname = "";
    private String dashboard_username = "";
    private String dashboard_description = "";

    private UserUtil userUtil;
    private PortalPageService portalPageService;
    private FavouritesService favouritesService;
    private JiraAuthenticationContext jiraAuthenticationContext;

    public DashboardDistribution(FavouritesService favouritesService, UserUtil userUtil, PortalPageService portalPageService, JiraAuthenticationContext jiraAuthenticationContext ) {
        this.favouritesService = favouritesService;
        this.userUtil = userUtil;
        this.portalPageService = portalPageService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;

    }

    @Override
    public void init(PropertySet props) throws ObjectConfigurationException {
        super.init(props);
        this.dashboard_dashboardname = getProperty(PROP_NAME);
        this.dashboard_username = getProperty(PROP_USERNAME);
        this.dashboard_description = getProperty(PROP_DESCRIPTION);
    }

    public FavouritesService getFavouritesService() {
        return favouritesService;
    }

    /**
     * The service framework calls this on each scheduled run; all the work happens synchronously
     * in distributeDashboards.
     */
    public void run() {
        distributeDashboards();
    }

    private void distributeDashboards() {

        // The random id only ties this run's start and end log lines together; it is not
        // guaranteed unique across runs.
        String serviceId = String.valueOf(new Random().nextInt());

        log.info("Service DashboardDistribution("+ serviceId+") started");
        long start = System.currentTimeMillis();
        int pageStart = 0;
        // Each user's search returns at most this many dashboards, starting at position 0.
        int pageWidth = 1000;

        // All users are fetched into one collection up front and visited in its iteration order.
        Collection<User> allUsers = getUserUtil().getUsers();
        Iterator<User> userIterator = allUsers.iterator();

        //searchParameters
        SharedEntitySearchParametersBuilder searchParameters = new SharedEntitySearchParametersBuilder();
        // Results are sorted by favourite count with ascending set to false, so the 1000-result
        // cap keeps the most-favourited dashboards.
        searchParameters.setSortColumn(SharedEntityColumn.FAVOURITE_COUNT, false);

        // Each non-empty property narrows the search; with all three empty, every dashboard the
        // user can see matches.
        if (!("".equals(this.dashboard_dashboardname))) {
            searchParameters.setName(this.dashboard_dashboardname);
        }

        if (!("".equals(this.dashboard_username))) {
            searchParameters.setUserName(this.dashboard_username);
        }

        if (!("".equals(this.dashboard_description))) {
            searchParameters.setDescription(this.dashboard_description);
        }

        // The same parameters serve every user, but results still differ per user because the
        // search runs in that user's context.
        SharedEntitySearchParameters params = searchParameters.toSearchParameters();


        // go through all existing users
        while (userIterator.hasNext()) {
            User user = userIterator.next();
            // A per-user context makes the search respect that user's visibility and makes
            // addFavourite record the favourite for that user.
            JiraServiceContext ctx = getJiraServiceContext(user);

            //search for existing portal pages with given parameters
            SharedEntitySearchResult<PortalPage> result = getPortalPageService().search(ctx, params, pageStart, pageWidth);
            List<PortalPage> workList = result.getResults();
            // The owned-pages lookup is skipped when the search found nothing.
            if (workList.size() > 0 ) {
                // remove all dashboards the user owns from found dashboard list
                Collection<PortalPage> ownedPages = getPortalPageService().getOwnedPortalPages(user);
                ArrayList<PortalPage> clean = filter(workList, ownedPages);
                Iterator<PortalPage> wlIterator = clean.iterator();
                // run through all dashboards and check if a user has it as a favourite, if not add this dashboard
                while (wlIterator.hasNext()) {

                    PortalPage dashboard = wlIterator.next();

                    // Checking first keeps an existing favourite from being added a second time.
                    if (!(getFavouritesService().isFavourite(user, dashboard))) {
                        getFavouritesService().addFavourite(ctx, dashboard);
                    }
                }
            }
        }

        String timeNeeded = getTimeNeeded(start);

        log.info("DashboardDistribution("+serviceId+") run with properties: " +
                " dashboard_name=" + this.dashboard_dashboardname +
                " dashboard_username=" + this.dashboard_username +
                " dashboard_description=" + this.dashboard_description +
                " Runtime was " + timeNeeded);
    }

    /**
     * Splits the elapsed milliseconds into units: for 3,725,042 ms, hours is 1 and leaves 125,042,
     * minutes is 2 and leaves 5,042, seconds is 5 and millies is 42, giving "<Hours:1> <Minutes:2>
     * <Seconds:5> <Millies:42>".
     */
    private String getTimeNeeded(long start) {
        long end = System.currentTimeMillis();
        long duration = end - start;
        StringBuffer sb = new StringBuffer();

        sb.append("<Hours:");
        long hours = duration / 1000 / 60 / 60;
        sb.append(hours);
        long diff = duration - (hours * 60 * 60 * 1000);
        sb.append(">");
        sb.append(" <Minutes:");
        long minutes = diff / 1000 / 60;
        sb.append(minutes);
        diff = diff - (minutes * 60 * 1000);
        sb.append(">");
        sb.append(" <Seconds:");
        long seconds = diff / 1000;
        sb.append(seconds);
        sb.append(">");
        sb.append(" <Millies:");
        long millies = diff - (seconds * 1000);
        sb.append(millies);
        sb.append(">");
        return sb.toString();
    }

    private UserUtil getUserUtil() {
        return userUtil;
    }

    private PortalPageService getPortalPageService() {
        return portalPageService;
    }

    @Override
    public ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException {
        // The service's configurable properties are read from this classpath XML resource under
        // the given key.
        String xmlFilename = "de/galmelin/jira/plugins/services/dashboarddistributionservice.xml";
        String key = "DASHBOARDDISTRIBUTIONSERVICE";
        return getObjectConfiguration(key, xmlFilename, null);
    }

    /**
     * Builds a context for whoever the authentication context reports as logged in, rather than
     * for a chosen user.
     */
    public JiraServiceContext getJiraServiceContext() {
        return getJiraServiceContext(getRemoteUser());
    }

    public JiraServiceContext getJiraServiceContext(User user) {
        return new JiraServiceContextImpl(user);
    }

    public User getRemoteUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * Keeps the order of all and returns only pages that are neither the system default nor
     * present in subset. For example, with all ids 10, 11, 12, subset id 11 and default id 10, the
     * result is just 12. The default page is looked up again for every element, and each element
     * scans subset linearly.
     */
    public ArrayList<PortalPage> filter(Collection<PortalPage> all,
            Collection<PortalPage> subset) {
        // Pages are compared by id
        ArrayList<PortalPage> clean = new ArrayList<PortalPage>();

        Iterator<PortalPage> itA = all.iterator();
        while (itA.hasNext()) {
            boolean ok = true;
            PortalPage ppA = itA.next();
            // Check if the page is not the system default
            if ((!(ppA.getId().equals(getPortalPageService().getSystemDefaultPortalPage()
                    .getId())))) {
                Iterator<PortalPage> itB = subset.iterator();
                // The ok flag stops the inner scan at the first matching id.
                while (itB.hasNext() && ok) {
                    PortalPage ppB = itB.next();
                    if ((ppA.getId().equals(ppB.getId()))) {
                        ok = false;
                    }
                }
                if (ok) {
                    clean.add(ppA);
                }
            }
        }
        return clean;
    }

    /**
     * Prints every page as "name(id), " on a single line to standard output, including a trailing
     * separator.
     */
    public void printCollection(Collection<PortalPage> coll) {
        Iterator<PortalPage> it = coll.iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            PortalPage pp = it.next();
            sb.append(getPortalPageIdentifier(pp) + ", ");
        }
        System.out.println(sb.toString());
    }

    /**
     * Keeps the first page seen for each id and calls removeFavourite for every later page with
     * the same id. A failed removal is printed and the loop continues.
     */
    public void cleanDoublesInFavourites(JiraServiceContext ctx,
            Collection<PortalPage> coll) {
        ArrayList<Long> unique = new ArrayList<Long>();
        Iterator<PortalPage> it = coll.iterator();
        while (it.hasNext()) {
            PortalPage pp = it.next();
            if (unique.contains(pp.getId())) {
                try {
                    getFavouritesService().removeFavourite(ctx, pp);
                } catch (Exception e) {
                    System.out.println("CWX: Failed to delete double: "
                            + getPortalPageIdentifier(pp));
                }
            } else {
                unique.add(pp.getId());
            }
        }
    }

    /**
     * Formats a page as its name followed by its id in parentheses, for example "Team(10100)".
     */
    public String getPortalPageIdentifier(PortalPage pp) {
        return (pp.getName()+ "("+ pp.getId().toString()+ ")");
    }

}
