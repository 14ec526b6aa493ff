/*
 * Finds Jira issues whose custom field holds an exact value, using the search service with a JQL
 * query built in code. Each lookup excludes subtasks, runs a text-match query across all results
 * with no paging limit, then keeps only issues whose field value equals the search string exactly.
 * searchForIssues is the single place a query runs and turns a SearchException into an empty list.
 * getFirstMatchingIssueByValueMatch accepts a field id or name and searches as the currently
 * logged-in user.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolIssueSearch {

    private static final Logger LOG = LoggerFactory.getLogger(SolIssueSearch.class);

    private SolIssueSearch() {
    }

    /**
     * Works like getIssuesByValueMatch but always on one fixed custom field; the field is fetched
     * on every call.
     */
    public static List<Issue> getIssuesByChangeNumber(String changeNumber, ApplicationUser user) {

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField customField = customFieldManager.getCustomFieldObject("customfield_10005");

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        // The JQL text match can return issues whose value only resembles the term, which is why
        // the loop below keeps exact matches only.
        builder.where().not().issueTypeIsSubtask().and().customField(customField.getIdAsLong()).like(changeNumber);

        Query query = builder.buildQuery();

        List<Issue> exactMatchingIssues = new ArrayList<>();
        List<Issue> result = searchForIssues(query, user);

        if (result.size() > 0) {
            for (Issue issue : result) {
                // The cast assumes the field stores text; an issue with no value gives null, which
                // never equals a non-null search term.
                String customFieldValue = (String) issue.getCustomFieldValue(customField);
                if (StringUtils.equals(customFieldValue, changeNumber)) {
                    exactMatchingIssues.add(issue);
                }
            }
        }

        return exactMatchingIssues;
    }

    /**
     * Search all issues by content of a customfield. An unknown field id gives an empty list.
     */
    public static List<Issue> getIssuesByValueMatch(String customfieldId, String searchValue, ApplicationUser user) {

        // The field is resolved before building the query, so an unknown id returns an empty list
        // without searching.
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField customField = customFieldManager.getCustomFieldObject(customfieldId);
        if (customField == null) {
            return Collections.emptyList();
        }

        JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
        // subtasks won't be returned
        builder.where().not().issueTypeIsSubtask().and().customField(customField.getIdAsLong()).like(searchValue);

        Query query = builder.buildQuery();

        List<Issue> exactMatchingIssues = new ArrayList<>();
        List<Issue> result = searchForIssues(query, user);

        if (result.size() > 0) {
            for (Issue issue : result) {
                String customFieldValue = (String) issue.getCustomFieldValue(customField);
                // StringUtils.equals is case-sensitive and null-safe, so "ABC" does not match
                // "abc".
                if (StringUtils.equals(customFieldValue, searchValue)) {
                    exactMatchingIssues.add(issue);
                }
            }
        }

        return exactMatchingIssues;
    }

    public static Issue getFirstMatchingIssueByValueMatch(String customfieldNameOrId, String searchValue) {

        String customfieldId = null;

        // Arguments starting with "customfield_" are used as ids as they are; anything else is
        // treated as a field name, and if several fields share it the first one returned wins.
        if (StringUtils.startsWith(customfieldNameOrId, SolConstants.CUSTOM_FIELD_PREFIX)) {
            customfieldId = customfieldNameOrId;
        } else {
            CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
            Collection<CustomField> customFields = customFieldManager.getCustomFieldObjectsByName(customfieldNameOrId);
            if (customFields != null && !customFields.isEmpty()) {
                CustomField customfield = customFields.iterator().next();
                customfieldId = customfield.getId();
            }
        }

        if (customfieldId != null) {
            // Searches with the logged-in user's permissions, so issues that user cannot see are
            // not returned.
            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            List<Issue> issues = getIssuesByValueMatch(customfieldId, searchValue, user);
            if (issues != null && !issues.isEmpty()) {
                // Only the first exact match is returned; the order is whatever the search
                // returned, and null means no field or no match.
                return issues.get(0);
            }
        }
        return null;
    }

    public static List<Issue> searchForIssues(Query query, ApplicationUser user) {
        SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
        final String jql = searchService.getJqlString(query);
        LOG.debug("[TWXC]jql: " + jql);
        try {
            // The unlimited filter loads every matching issue in one call, so a broad query
            // returns all hits at once.
            return searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getResults();
        } catch (SearchException e) {
            // The exception itself is not logged, only the query string, and callers get an empty
            // list they cannot tell from "no hits".
            LOG.error("[TWXC][searchForIssues]: Could not execute jql query:" + query.getQueryString());
            return Collections.emptyList();
        }
    }

}
