package de.galmelin.jira.plugins.sol.rest.helper;

import com.atlassian.jira.issue.Issue;

import de.galmelin.jira.plugins.sol.utils.FieldUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider to get all values of an issue for a template context (e.g. String Replacement)
 * 
 */
@SuppressWarnings("unused")
public class VelocityIssueValueProvider {

    private static final Logger LOG = LoggerFactory.getLogger(VelocityIssueValueProvider.class);
    private final Issue issue;

    public VelocityIssueValueProvider(Issue issue) {
        this.issue = issue;
    }

    /**
     * Every accessor here returns null when there is no issue. field() returns the value
     * unescaped, unlike IssueValueProvider.
     */
    public String getKey() {
        if (issue != null) {
            return issue.getKey();
        } else {
            return null;
        }
    }

    public String getSummary() {
        if (issue != null) {
            return issue.getSummary();
        } else {
            return null;
        }
    }

    /**
     * Returns the unescaped field value
     * @param fieldIdOrName the field key or name
     * @return the field value, or <tt>null</tt> if there is no issue
     */
    public String field(String fieldIdOrName) {
        if (issue != null) {
            String fieldValue = FieldUtils.getFieldValueAsString(issue, fieldIdOrName);
            // Field values show up in the log only when trace level is enabled for this class.
            LOG.trace("[TWXC] Providing value for field " + fieldIdOrName + " (" + issue.getKey() + "): " + fieldValue);
            return fieldValue;
        } else {
            return null;
        }

    }
}
