/** Stand-in for Jira's FavouritesService (API type, only the members the plug-ins call). */
package com.atlassian.jira.bc.favourites;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.sharing.SharedEntity;

public interface FavouritesService {
    boolean isFavourite(User user, SharedEntity entity);

    void addFavourite(JiraServiceContext ctx, SharedEntity entity);

    void removeFavourite(JiraServiceContext ctx, SharedEntity entity);
}
