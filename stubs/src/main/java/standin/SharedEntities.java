/** Stand-in host: the rules shared by the dashboard and filter stand-ins: visibility, search, ownership. */
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class SharedEntities {
    private SharedEntities() {
    }

    /** Visible to the owner, to everyone when shared {@code global}, to the members of a shared group. */
    static boolean isVisible(StandinSharedEntity e, User user, Users users) {
        String name = Users.nameOf(user);
        if (name != null && name.equals(e.getOwnerUserName())) {
            return true;
        }
        for (String share : e.getSharedWith()) {
            if ("global".equals(share)) {
                return true;
            }
            if (share.startsWith("group:") && users.isInGroup(user, share.substring("group:".length()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entities visible to {@code user} matching the parameters (name and description: contained, ignoring
     * case; user name: the owner), sorted as asked, one page of {@code pageWidth} from page {@code pagePosition}.
     */
    static <T extends StandinSharedEntity, R> SharedEntitySearchResult<R> search(Collection<T> all, User user,
            Users users, SharedEntitySearchParameters params, int pagePosition, int pageWidth) {
        List<T> found = all.stream()
                .filter(e -> isVisible(e, user, users))
                .filter(e -> contains(e.getName(), params.getName()))
                .filter(e -> contains(e.getDescription(), params.getDescription()))
                .filter(e -> params.getUserName() == null || params.getUserName().equalsIgnoreCase(e.getOwnerUserName()))
                .collect(Collectors.toCollection(ArrayList::new));
        Comparator<StandinSharedEntity> order = Comparator.comparing(StandinSharedEntity::getName,
                String.CASE_INSENSITIVE_ORDER);
        if (params.getSortColumn() == SharedEntityColumn.FAVOURITE_COUNT) {
            order = Comparator.comparingLong(StandinSharedEntity::getFavouriteCount);
        }
        found.sort(params.isAscendingSort() ? order : order.reversed());
        int from = Math.min(found.size(), Math.max(0, pagePosition) * Math.max(0, pageWidth));
        int to = Math.min(found.size(), from + Math.max(0, pageWidth));
        @SuppressWarnings("unchecked")
        List<R> page = (List<R>) new ArrayList<>(found.subList(from, to));
        return new SharedEntitySearchResult<>(page);
    }

    private static boolean contains(String text, String wanted) {
        return wanted == null || (text != null
                && text.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT)));
    }

    static <T extends StandinSharedEntity, R> List<R> owned(Collection<T> all, User user) {
        String name = Users.nameOf(user);
        @SuppressWarnings("unchecked")
        List<R> r = (List<R>) all.stream().filter(e -> name != null && name.equals(e.getOwnerUserName()))
                .collect(Collectors.toList());
        return r;
    }
}
