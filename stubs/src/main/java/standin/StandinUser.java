/** Stand-in host: a user of the data file; serves as crowd {@code User} and as {@code ApplicationUser}. */
package standin;

import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Unlike Jira's ApplicationUser, this stub keeps the data file's password and compares it as plain
 * text in checkPassword; key and display name fall back to the name.
 */
public class StandinUser implements ApplicationUser {
    private final String name;
    private final String key;
    private final String displayName;
    private final String email;
    private final String password;
    private final Set<String> groups;

    public StandinUser(JiraData.User u) {
        this.name = u.name;
        this.key = u.key != null ? u.key : u.name;
        this.displayName = u.displayName != null ? u.displayName : u.name;
        this.email = u.email;
        this.password = u.password;
        this.groups = new LinkedHashSet<>(u.groups);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    public boolean checkPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    public boolean isInGroup(String group) {
        return groups.contains(group);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinUser && ((StandinUser) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
