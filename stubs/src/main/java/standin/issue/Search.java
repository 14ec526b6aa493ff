/** Stand-in host: Jira's SearchService over the in-memory issues, for the clauses JqlQueryBuilder builds. */
package standin.issue;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.TerminalClause;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * Clauses: AND, NOT and terminal clauses on {@code cf[ID]}, {@code project}, {@code issuetype}, {@code status},
 * {@code key}, {@code summary}, {@code description}; operators {@code =}, {@code !=}, {@code ~} (contains, ignoring
 * case), {@code in subTaskIssueTypes()}. A clause on another field is a SearchException, as invalid JQL is in Jira.
 * Every user sees every issue.
 */
@Component
public class Search implements SearchService {
    private final Issues issues;
    private final Fields fields;

    public Search(Issues issues, Fields fields) {
        this.issues = issues;
        this.fields = fields;
    }

    @Override
    public String getJqlString(Query query) {
        return query.getQueryString();
    }

    /**
     * The pager and any ORDER BY are ignored here, and every match comes back in the order
     * issues.all() gives. Jira applies the PagerFilter's start and maximum and sorts by the query.
     */
    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        List<Issue> result = new ArrayList<>();
        for (StandinIssue issue : issues.all()) {
            if (query.getWhereClause() == null || matches(issue, query.getWhereClause())) {
                result.add(issue);
            }
        }
        return new SearchResults<>(result);
    }

    private boolean matches(StandinIssue issue, Clause clause) throws SearchException {
        if (clause instanceof AndClause) {
            for (Clause c : clause.getClauses()) {
                if (!matches(issue, c)) {
                    return false;
                }
            }
            return true;
        }
        if (clause instanceof NotClause) {
            return !matches(issue, clause.getClauses().get(0));
        }
        TerminalClause t = (TerminalClause) clause;
        if ("in".equals(t.getOperator()) && "subTaskIssueTypes()".equals(t.getOperand())) {
            return issue.getIssueType() != null && issue.getIssueType().isSubTask();
        }
        List<String> values = values(issue, t.getName());
        String operand = t.getOperand() == null ? "" : t.getOperand();
        switch (t.getOperator()) {
            case "=":
                return values.stream().anyMatch(v -> v.equalsIgnoreCase(operand));
            // Jira's != never matches an issue whose field is empty. Here an empty value list
            // makes noneMatch, and so != itself, true.
            case "!=":
                return values.stream().noneMatch(v -> v.equalsIgnoreCase(operand));
            // Jira's ~ is a word-based text search. Here it is a plain substring test.
            case "~":
                return values.stream().anyMatch(v -> v.toLowerCase().contains(operand.toLowerCase()));
            default:
                throw new SearchException("Operator '" + t.getOperator() + "' is not supported: " + t);
        }
    }

    /** The texts a clause on the field compares with (an id and a name for constants). */
    private List<String> values(StandinIssue issue, String field) throws SearchException {
        if (field.startsWith("cf[")) {
            StandinCustomField cf = fields.getCustomFieldObject(Long.valueOf(field.substring(3, field.length() - 1)));
            if (cf == null) {
                throw new SearchException("Field '" + field + "' does not exist.");
            }
            String text = cf.asText(issue.getCustomFieldValue(cf));
            return text == null ? List.of() : List.of(text);
        }
        switch (field) {
            case "project":
                return List.of(issue.getProjectObject().getKey(), issue.getProjectObject().getName());
            case "issuetype":
                return List.of(issue.getIssueType().getId(), issue.getIssueType().getName());
            case "status":
                return List.of(issue.getStatus().getId(), issue.getStatus().getName());
            case "key":
                return List.of(issue.getKey());
            case "summary":
            case "description":
                String text = field.equals("summary") ? issue.getSummary() : issue.getDescription();
                return text == null ? List.of() : List.of(text);
            default:
                throw new SearchException("Field '" + field + "' is not supported by the stand-in search.");
        }
    }
}
