/** Stand-in host: the plainest beans of Jira services the plug-ins take but whose work no job reaches (CSV date formatter, duration utils, date field format, worklogs: none kept). */
package standin.issue;

import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.views.util.csv.CsvDateFormatter;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.JiraDurationUtils;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;

@Component
public class PlainJiraServices implements CsvDateFormatter, JiraDurationUtils, DateFieldFormat, WorklogManager,
        WorklogService {
    /** The stand-in keeps no worklogs. */
    @Override
    public Worklog getById(Long id) {
        return null;
    }

    @Override
    public List<Worklog> getByIssue(Issue issue) {
        return new ArrayList<>();
    }
}
