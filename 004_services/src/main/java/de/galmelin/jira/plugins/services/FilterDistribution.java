/*
 * A scheduled JIRA service that, for every user, adds shared filters to that user's favourites.
 * run calls distributeFilters, which loads all users and builds one search parameter set sorted by
 * favourite count. For each user it searches filters in that user's own service context and
 * removes those the user has already favourited or owns. It then adds each remaining filter as a
 * favourite. Start and elapsed time go to standard output under a random run id, with the time
 * formatted by getTimeNeeded.
 */
package de.galmelin.jira.plugins.services;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.favourites.FavouritesService;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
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

/**
 * Service is used to Auto distribute filter to all users (array of allowed filters)
 *
 */
public class FilterDistribution extends AbstractService
{
    /**
     * Set once by the constructor from injected services and only read afterwards, so every run
     * uses the same instances.
     */
    private UserUtil                  userUtil;
    private SearchRequestService      searchRequestService;
    private FavouritesService         favouritesService;
    private JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Default constructor
     *
     * @param favouritesService
     * @param userUtil
     * @param searchRequestService
     * @param jiraAuthenticationContext
     */
    public FilterDistribution(FavouritesService favouritesService, UserUtil userUtil,
                              SearchRequestService searchRequestService, JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.favouritesService = favouritesService;
        this.userUtil = userUtil;
        this.searchRequestService = searchRequestService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.service.AbstractService#init(com.opensymphony.module.propertyset.PropertySet)
     */
    @Override
    public void init(PropertySet props) throws ObjectConfigurationException
    {
        super.init(props);
    }

    /**
     * @return favouritesService
     */
    public FavouritesService getFavouritesService()
    {
        return this.favouritesService;
    }

    /**
     * This is the main run method where all the action starts
     */
    public void run()
    {
        this.distributeFilters();
    }

    /**
     * Distributes all filters to all users
     */
    private void distributeFilters()
    {
        // The random number only pairs the start and end log lines of one run; it can be negative
        // and is not guaranteed unique.
        String serviceId = String.valueOf(new Random().nextInt());
        System.out.println("Service FilterDistribution(" + serviceId + ") started");
        long start = System.currentTimeMillis();

        // Both values stay fixed, so each user's search returns only the first page of up to 1000
        // filters.
        int pageStart = 0;
        int pageWidth = 1000;

        Collection<User> users = this.getUserUtil().getUsers();
        Iterator<User> userIterator = users.iterator();

        SharedEntitySearchParametersBuilder searchParameters = new SharedEntitySearchParametersBuilder();
        // Sorting by favourite count decides which filters land in that single page.
        searchParameters.setSortColumn(SharedEntityColumn.FAVOURITE_COUNT, false); // so we favour the most popular filters

        // Built once outside the loop and reused for every user; only the service context changes
        // per user.
        SharedEntitySearchParameters params = searchParameters.toSearchParameters();

        while (userIterator.hasNext())
        {
            User user = userIterator.next();

            // The context carries this user, so the search results and the later addFavourite call
            // both apply to this user rather than to the logged-in one.
            JiraServiceContext ctx = this.getJiraServiceContext(user); //in the usual user's context

            SharedEntitySearchResult<SearchRequest> result = this.getSearchRequestService().search(ctx, params,
                    pageStart, pageWidth);
            List<SearchRequest> workList = result.getResults();

            Collection<SearchRequest> favouriteSR = this.getSearchRequestService().getFavouriteFilters(user);
            Collection<SearchRequest> ownSR = this.getSearchRequestService().getOwnedFilters(user);
            // The inner call drops filters already favourited and the outer call drops filters the
            // user owns, both matched by filter id, leaving filters that are neither.
            for (SearchRequest filter : this.filter(this.filter(workList, favouriteSR), ownSR))
            {
                // The favourites service checks again before adding, so a filter is not added
                // twice even if the favourites list above missed it.
                if (!this.getFavouritesService().isFavourite(user, filter))
                    this.getFavouritesService().addFavourite(ctx, filter);
            }
        }

        String timeNeeded = this.getTimeNeeded(start);
        System.out.println("FilterDistribution(" + serviceId + ") Runtime was " + timeNeeded);
    }

    /**
     * @param start - original start time
     * @return time needed in format <Hours:1> <Minutes:2> <Seconds:3> <Millies:5>
     */
    private String getTimeNeeded(long start)
    {
        long end = System.currentTimeMillis();
        long duration = end - start;
        StringBuffer sb = new StringBuffer();

        //get hours
        sb.append("<Hours:");
        // Each unit is taken from the remainder left after the larger units are subtracted; for
        // example, 3725042 ms gives 1 hour, then 125042 ms gives 2 minutes, then 5042 ms gives 5
        // seconds, leaving 42 millis.
        long hours = duration / 1000 / 60 / 60;
        sb.append(hours);
        // Without this subtraction the minutes field would hold the total minutes, not the minutes
        // past the hour.
        duration = duration - (hours * 60 * 60 * 1000);

        //get Minutes
        sb.append("> <Minutes:");
        long minutes = duration / 1000 / 60;
        sb.append(minutes);
        duration = duration - (minutes * 60 * 1000);

        //get seconds
        sb.append("> <Seconds:");
        long seconds = duration / 1000;
        sb.append(seconds);
        duration = duration - (seconds * 1000);

        //get millies left
        sb.append("> <Millies:");
        long millies = duration;
        sb.append(millies);

        sb.append(">");

        return sb.toString();
    }

    /**
     * @return userUtil
     */
    private UserUtil getUserUtil()
    {
        return userUtil;
    }

    /**
     * @return searchRequestService
     */
    private SearchRequestService getSearchRequestService()
    {
        return searchRequestService;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.service.AbstractService#getObjectConfiguration()
     */
    public ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException
    {
        // Loads the service's configurable properties from the XML resource under this key.
        return this.getObjectConfiguration("FILTERDISTRIBUTIONSERVICE",
                "de/galmelin/jira/plugins/services/filterdistributionservice.xml", null);
    }

    /**
     * @return ServiceContext
     */
    public JiraServiceContext getJiraServiceContext()
    {
        // Builds a context for the currently logged-in user; distributeFilters uses the per-user
        // overload instead.
        return getJiraServiceContext(this.getRemoteUser());
    }

    /**
     * @param user
     * @return Context
     */
    public JiraServiceContext getJiraServiceContext(User user)
    {
        return new JiraServiceContextImpl(user);
    }

    /**
     * @return remote user
     */
    public User getRemoteUser()
    {
        return this.jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * @param all     list of allowed filters
     * @param subset  list of not allowed filter
     * @return return Collection of SearchRequests which are not filtered out
     */
    public Collection<SearchRequest> filter(Collection<SearchRequest> all, Collection<SearchRequest> subset)
    {
        // Keeps each element of all, in its original order and including duplicates, whose id
        // matches no id in subset; an empty subset returns a copy of all.
        ArrayList<SearchRequest> clean = new ArrayList<SearchRequest>();

        for (SearchRequest candidate : all)
        {
            boolean ok = true;
            for (SearchRequest excluded : subset)
            {
                // Ids are compared with equals, so two distinct SearchRequest objects for the same
                // filter count as a match.
                if (candidate.getId().equals(excluded.getId()))
                {
                    ok = false;
                }
            }
            if (ok)
            {
                clean.add(candidate);
            }
        }
        return clean;
    }
}
