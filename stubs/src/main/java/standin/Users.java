/** Stand-in host: in-memory users and groups (Jira's {@code UserUtil}), seeded from jira-data.json. */
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.util.UserUtil;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Component
public class Users implements UserUtil {
    /** Members of this group are Jira administrators. */
    public static final String ADMINISTRATORS = "jira-administrators";
    public static final String SYSTEM_ADMINISTRATORS = "jira-system-administrators";

    private final Map<String, StandinUser> byName = new LinkedHashMap<>();
    private final Set<String> groups = new LinkedHashSet<>();

    public Users(JiraData data) {
        groups.addAll(data.groups);
        for (JiraData.User u : data.users) {
            StandinUser user = new StandinUser(u);
            byName.put(u.name, user);
            groups.addAll(user.getGroups());
        }
    }

    @Override
    public Collection<User> getUsers() {
        return new ArrayList<>(byName.values());
    }

    public List<StandinUser> getAllUsers() {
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

    public Set<String> getGroupNames() {
        return new LinkedHashSet<>(groups);
    }

    public List<StandinUser> getUsersInGroup(String group) {
        return byName.values().stream().filter(u -> u.isInGroup(group)).collect(Collectors.toList());
    }

    /** Name of the user (crowd or application user) as this store knows it; null for null. */
    public static String nameOf(User user) {
        return user == null ? null : user.getName();
    }

    public boolean isInGroup(User user, String group) {
        StandinUser u = user == null ? null : getUser(user.getName());
        return u != null && u.isInGroup(group);
    }

    /** Admins are the members of jira-administrators. */
    public boolean isAdmin(User user) {
        return isInGroup(user, ADMINISTRATORS);
    }

    public boolean isSystemAdmin(User user) {
        return isInGroup(user, SYSTEM_ADMINISTRATORS);
    }
}
