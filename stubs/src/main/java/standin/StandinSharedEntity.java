/** Stand-in host: a dashboard or filter of the data file, with its owner, shares and the users favouring it. */
package standin;

import com.atlassian.jira.sharing.SharedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class StandinSharedEntity implements SharedEntity {
    private final Long id;
    private final String name;
    private final String description;
    private final String owner;
    private final List<String> sharedWith;
    private final Set<String> favouriteOf = Collections.synchronizedSet(new LinkedHashSet<>());

    protected StandinSharedEntity(JiraData.SharedEntity e) {
        this.id = e.id;
        this.name = e.name;
        this.description = e.description == null ? "" : e.description;
        this.owner = e.owner;
        this.sharedWith = new ArrayList<>(e.sharedWith);
        this.favouriteOf.addAll(e.favouriteOf);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** User name of the owner, null for none. */
    public String getOwnerUserName() {
        return owner;
    }

    /** {@code "global"}, {@code "group:NAME"} entries. */
    public List<String> getSharedWith() {
        return Collections.unmodifiableList(sharedWith);
    }

    /** Names of the users having this as a favourite. */
    public Set<String> getFavouriteOf() {
        synchronized (favouriteOf) {
            return new LinkedHashSet<>(favouriteOf);
        }
    }

    public long getFavouriteCount() {
        return favouriteOf.size();
    }

    boolean addFavouriteOf(String userName) {
        return favouriteOf.add(userName);
    }

    boolean removeFavouriteOf(String userName) {
        return favouriteOf.remove(userName);
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
