/** Stand-in host: Jira's UserManager (users by name and key) on the data file's users. */
package standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.springframework.stereotype.Component;

/** An unknown key still gives a user (of that key, name and display name), as Jira's does for deleted users. */
@Component
public class JiraUserManager implements UserManager {
    private final Users users;

    public JiraUserManager(Users users) {
        this.users = users;
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return users.getUser(userName);
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : users.getUserByKey(userKey);
    }

    @Override
    public ApplicationUser getUserByKeyEvenWhenUnknown(String userKey) {
        if (userKey == null) {
            return null;
        }
        ApplicationUser user = getUserByKey(userKey);
        if (user == null) {
            JiraData.User unknown = new JiraData.User();
            unknown.name = userKey;
            unknown.key = userKey;
            unknown.displayName = userKey;
            user = new StandinUser(unknown);
        }
        return user;
    }
}
