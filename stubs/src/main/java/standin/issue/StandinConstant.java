/** Stand-in host: an issue type, status, priority or resolution of the data file (Jira's constants). */
package standin.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import standin.JiraData;

/**
 * One class stands in for all four kinds of constant and keeps only id, name and the sub-task
 * flag, whereas Jira's constants also carry a description and an icon.
 */
public class StandinConstant implements IssueType, Status, Priority, Resolution {
    private final String id;
    private final String name;
    private final boolean subTask;

    public StandinConstant(JiraData.Constant c) {
        this.id = c.id;
        this.name = c.name;
        this.subTask = c.subTask;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSubTask() {
        return subTask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinConstant && ((StandinConstant) o).id.equals(id) && ((StandinConstant) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
