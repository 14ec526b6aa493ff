/** Stand-in for Jira's UserUtils (API type; only the members the plug-ins call). */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public final class UserUtils
{
    private UserUtils()
    {
    }

    /** @return the user of that name, or null */
    public static ApplicationUser getUser(String userName)
    {
        return ComponentAccessor.getUserManager().getUserByName(userName);
    }

    /** The users whose e-mail address is {@code email}, ignoring case and surrounding blanks. */
    public static List<ApplicationUser> getUsersByEmail(String email)
    {
        final List<ApplicationUser> result = new ArrayList<>();
        if (email == null)
            return result;
        final String wanted = email.trim();
        for (User user : ComponentAccessor.getComponent(UserUtil.class).getUsers())
        {
            if (user instanceof ApplicationUser && user.getEmailAddress() != null
                    && user.getEmailAddress().trim().equalsIgnoreCase(wanted))
                result.add((ApplicationUser) user);
        }
        return result;
    }
}
