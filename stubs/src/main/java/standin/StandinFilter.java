/** Stand-in host: a filter (Jira's {@code SearchRequest}) of the data file. */
package standin;

import com.atlassian.jira.issue.search.SearchRequest;

public class StandinFilter extends StandinSharedEntity implements SearchRequest {
    private final String jql;

    public StandinFilter(JiraData.SharedEntity e) {
        super(e);
        this.jql = e.jql;
    }

    public String getJql() {
        return jql;
    }
}
