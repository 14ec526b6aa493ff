/*
 * Turns a user reference into a username: the input is tried first as a username, then as an email
 * address, and if neither finds a user the input is returned unchanged.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(UserHelper.class);
    /** This is just a utility class, so we hide the constructor */
    private UserHelper()
    {
    }

    public static String getUserByNameOrMail(@Nullable final String localValue)
    {
        if (localValue == null)
            return null;

        ApplicationUser user = UserUtils.getUser(localValue);
        if (user == null)
        {
            List<ApplicationUser> users = UserUtils.getUsersByEmail(localValue);
            if (users != null && !users.isEmpty())
            {
                LOG.trace("[TWXC]UserHelper: found user(s) for input '{}': {}\nUsing first value!", localValue, users.stream().map(ApplicationUser::getUsername).collect(Collectors.joining(",")));
                // When several users share the email address, the first one in the returned list
                // is used.
                user = users.get(0);
            }
        }
        // Unresolved input comes back unchanged, so the result alone does not tell whether a user
        // was found.
        return user != null ? user.getUsername() : localValue;
    }
}
