/** Stand-in host: in-memory users and groups (Jira's {@code UserUtil}), seeded from jira-data.json. */
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.util.UserUtil;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

@Component
public class Users implements UserUtil {
    /** Members of this group are Jira administrators. */
    public static final String ADMINISTRATORS = "jira-administrators";
    public static final String SYSTEM_ADMINISTRATORS = "jira-system-administrators";

    private final Map<String, StandinUser> byName = new LinkedHashMap<>();

    public Users(JiraData data) {
        for (JiraData.User u : data.users) {
            byName.put(u.name, new StandinUser(u));
        }
    }

    @Override
    public Collection<User> getUsers() {
        return new ArrayList<>(byName.values());
    }

    /** The user of that name, null if none. */
    public StandinUser getUser(String name) {
        return name == null ? null : byName.get(name);
    }

    /** The user of that key, null if none. */
    public StandinUser getUserByKey(String key) {
        return byName.values().stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The user when name and password match, else null (HTTP Basic sign-in). */
    public StandinUser authenticate(String name, String password) {
        StandinUser user = getUser(name);
        return user != null && user.checkPassword(password) ? user : null;
    }

    /** Name of the user (crowd or application user) as this store knows it; null for null. */
    public static String nameOf(User user) {
        return user == null ? null : user.getName();
    }

    public boolean isInGroup(User user, String group) {
        StandinUser u = user == null ? null : getUser(user.getName());
        return u != null && u.isInGroup(group);
    }
}
