/** Stand-in host: SAL's {@code UserManager} on the data file's users; admins are the members of jira-administrators. */
package standin.web;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import org.springframework.stereotype.Component;
import standin.StandinUser;
import standin.Users;

import javax.servlet.http.HttpServletRequest;

/**
 * The remote user of a request is the one the host's HTTP Basic sign-in put on it ({@code getRemoteUser()}).
 * {@link #isAdmin} is membership of {@code jira-administrators}, {@link #isSystemAdmin} of
 * {@code jira-system-administrators}.
 */
@Component
public class SalUserManager implements UserManager {
    private final Users users;

    public SalUserManager(Users users) {
        this.users = users;
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        StandinUser user = request == null ? null : users.getUser(request.getRemoteUser());
        return user == null ? null : new UserKey(user.getKey());
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        StandinUser user = userKey == null ? null : users.getUserByKey(userKey.toString());
        return user != null && user.isInGroup(Users.ADMINISTRATORS);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        StandinUser user = userKey == null ? null : users.getUserByKey(userKey.toString());
        return user != null && user.isInGroup(Users.SYSTEM_ADMINISTRATORS);
    }
}
