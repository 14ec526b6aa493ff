package de.galmelin.jira.plugins.sol.rest.helper;

import com.atlassian.jira.issue.Issue;

import de.galmelin.jira.plugins.sol.utils.FieldUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider to get all values of an issue for a template context (e.g. String Replacement)
 * 
 */
public class IssueValueProvider {

    private static final Logger LOG = LoggerFactory.getLogger(IssueValueProvider.class);
    private final Issue issue;

    public IssueValueProvider(Issue issue) {
        this.issue = issue;
    }

    /**
     * Returns the escaped field value
     * @param fieldIdOrName the field key or name
     * @return the encoded field value
     */
    public String field(String fieldIdOrName) {
        // A missing field gives an empty string rather than null, so a template shows nothing in
        // its place.
        String fieldValue = FieldUtils.getFieldValueAsString(issue, fieldIdOrName);
        if (fieldValue == null) {
            return "";
        } else {
            // Form-style encoding, for example "a b&c" becomes "a+b%26c". Spaces turn into '+',
            // not "%20".
            return escape(fieldValue);
        }
    }

    /**
     * URL-encodes the input as UTF-8
     * @param input the input to escape
     * @return the escaped input or <tt>null</tt> if the escaping fails
     */
    protected String escape(String input) {
        try {
            // The JVM must support UTF-8, so the null return below is reached only if encode
            // throws anyway.
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("[TWXC]Error while encoding: " + input, e);
            return null;
        }
    }

}
