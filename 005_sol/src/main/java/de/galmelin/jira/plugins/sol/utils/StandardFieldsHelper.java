/*
 * Keeps a table of Jira's built-in issue fields, each paired with alternative names and an enum
 * constant, so that a field name typed by a user can be mapped to one standard field. The table is
 * built on the first call to getAllStandardFields by looking each field up in FieldManager, and
 * the same instance then reuses it. getMatchingStandardField and isStandardField both go through
 * that getter, so callers need no separate init step. Matching compares the input against each
 * entry's Jira field id and its aliases, ignoring case, and the first entry in table order wins.
 */
package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/** 
 * Helper-Class to list all possible standard fields and translate their different aliases to
 * their internal name.
 */
public class StandardFieldsHelper
{
    private static final Logger LOG = Logger.getLogger(StandardFieldsHelper.class);

    /**
     * Null until first use; it is set once by initFields, which runs inside getAllStandardFields.
     */
    private List<StandardField> standardFields = null;

    private void initFields()
    {
        final FieldManager fieldManager = ComponentAccessor.getFieldManager();
        // A fresh list is assigned before the initField calls, because initField appends to this
        // field.
        standardFields = new ArrayList<StandardField>();

        // Each entry pairs the Jira field with extra names accepted besides its id; for example,
        // "affectedVersion" and "affectedVersions" both resolve to AFFECTEDVERSIONS. Entries are
        // matched in the order they are added here.
        initField(fieldManager.getField(IssueFieldConstants.VERSIONS), Arrays.asList("affectedVersion", "affectedVersions"), StandardFieldEnum.AFFECTEDVERSIONS);
        initField(fieldManager.getField(IssueFieldConstants.ASSIGNEE), emptyList(), StandardFieldEnum.ASSIGNEE);
        initField(fieldManager.getField(IssueFieldConstants.COMPONENTS), Arrays.asList("component"), StandardFieldEnum.COMPONENTS);
        initField(fieldManager.getField(IssueFieldConstants.CREATED), emptyList(), StandardFieldEnum.CREATED);
        initField(fieldManager.getField(IssueFieldConstants.CREATOR), emptyList(), StandardFieldEnum.CREATOR);
        initField(fieldManager.getField(IssueFieldConstants.DESCRIPTION), emptyList(), StandardFieldEnum.DESCRIPTION);
        initField(fieldManager.getField(IssueFieldConstants.DUE_DATE), emptyList(), StandardFieldEnum.DUEDATE);
        initField(fieldManager.getField(IssueFieldConstants.ENVIRONMENT), emptyList(), StandardFieldEnum.ENVIRONMENT);
        initField(fieldManager.getField(IssueFieldConstants.TIME_ESTIMATE), Arrays.asList("estimate"), StandardFieldEnum.ESTIMATE);
        initField(fieldManager.getField(IssueFieldConstants.FIX_FOR_VERSIONS), Arrays.asList("fixVersion"), StandardFieldEnum.FIXVERSIONS);
        // The ID entry has no Jira field, so it can only be matched through its aliases "id" and
        // "issueId", compared ignoring case. Any entry whose getField lookup returns null behaves
        // the same way.
        initField(null, Arrays.asList("id", "issueId"), StandardFieldEnum.ID);
        initField(fieldManager.getField(IssueFieldConstants.ISSUE_TYPE), emptyList(), StandardFieldEnum.ISSUETYPE);
        initField(fieldManager.getField(IssueFieldConstants.ISSUE_KEY), Arrays.asList("key"), StandardFieldEnum.ISSUEKEY);
        initField(fieldManager.getField(IssueFieldConstants.LABELS), emptyList(), StandardFieldEnum.LABELS);
        initField(fieldManager.getField(IssueFieldConstants.TIME_ORIGINAL_ESTIMATE), Arrays.asList("originalEstimate"), StandardFieldEnum.ORIGINALESTIMATE);
        initField(fieldManager.getField(IssueFieldConstants.PRIORITY), emptyList(), StandardFieldEnum.PRIORITY);
        initField(fieldManager.getField(IssueFieldConstants.PROJECT), emptyList(), StandardFieldEnum.PROJECT);
        initField(fieldManager.getField(IssueFieldConstants.REPORTER), emptyList(), StandardFieldEnum.REPORTER);
        initField(fieldManager.getField(IssueFieldConstants.RESOLUTION), emptyList(), StandardFieldEnum.RESOLUTION);
        initField(fieldManager.getField(IssueFieldConstants.RESOLUTION_DATE), emptyList(), StandardFieldEnum.RESOLUTIONDATE);
        initField(fieldManager.getField(IssueFieldConstants.SECURITY), Arrays.asList("securityLevel"), StandardFieldEnum.SECURITYLEVEL);
        initField(fieldManager.getField(IssueFieldConstants.STATUS), emptyList(), StandardFieldEnum.STATUS);
        initField(fieldManager.getField(IssueFieldConstants.SUMMARY), emptyList(), StandardFieldEnum.SUMMARY);
        initField(fieldManager.getField(IssueFieldConstants.TIME_SPENT), emptyList(), StandardFieldEnum.TIMESPENT);
        initField(fieldManager.getField(IssueFieldConstants.UPDATED), emptyList(), StandardFieldEnum.UPDATED);
        initField(fieldManager.getField(IssueFieldConstants.VOTES), emptyList(), StandardFieldEnum.VOTES);
        initField(fieldManager.getField(IssueFieldConstants.WATCHES), emptyList(), StandardFieldEnum.WATCHES);
    }

    private void initField(final Field jiraField, final List<String> aliases, final StandardFieldEnum standardFieldEnum)
    {
        final StandardField standardField = new StandardField(jiraField, aliases, standardFieldEnum);
        // Logged through StandardField.toString, which lists the entry's fields by reflection.
        LOG.debug("[TWXC][initField] " + standardField);
        standardFields.add(standardField);
    }

    public List<StandardField> getAllStandardFields()
    {
        // The first call fills the list and later calls return the same list object, so a caller's
        // changes to it are seen by every later lookup on this instance.
        if (standardFields == null)
            initFields();
        return standardFields;
    }

    public StandardField getMatchingStandardField(final String nameOrId)
    {
        StandardField matchingStandardField = null;
        // Linear scan that returns the first entry matching by id or alias, or null when none
        // does. For example, "FixVersion" matches FIXVERSIONS through its alias "fixVersion",
        // ignoring case.
        for (final StandardField standardField : getAllStandardFields())
        {
            if (standardField.matchesAny(nameOrId))
            {
                matchingStandardField = standardField;
                break;
            }
        }
        return matchingStandardField;
    }

    /**
     * Determines whether the given <code>nameOrId</code> represents a standard field.
     */
    public boolean isStandardField(final String nameOrId)
    {
        return getMatchingStandardField(nameOrId) != null;
    }

    public enum StandardFieldEnum
    {
        AFFECTEDVERSIONS,
        ASSIGNEE,
        COMPONENTS,
        CREATED,
        CREATOR,
        DESCRIPTION,
        DUEDATE,
        ENVIRONMENT,
        ESTIMATE,
        FIXVERSIONS,
        ID,
        ISSUEKEY,
        ISSUETYPE,
        LABELS,
        ORIGINALESTIMATE,
        PRIORITY,
        PROJECT,
        REPORTER,
        RESOLUTION,
        RESOLUTIONDATE,
        SECURITYLEVEL,
        STATUS,
        SUMMARY,
        TIMESPENT,
        UPDATED,
        VOTES,
        WATCHES
    }

    /**
     * Contains the Jira field of a standard field, its list of aliases and its StandardFieldEnum.
     */
    public static class StandardField
    {
        private final Field jiraField;
        private final List<String> aliases;
        private final StandardFieldEnum standardFieldEnum;

        /**
         * The Jira field and the aliases may be null. A null alias list is replaced by an empty
         * one so that matchesAlias can always iterate.
         */
        public StandardField(@Nullable final Field jiraField, @Nullable final List<String> aliases, final StandardFieldEnum standardFieldEnum)
        {
            this.jiraField = jiraField;
            if (aliases != null)
                this.aliases = aliases;
            else
                this.aliases = emptyList();
            this.standardFieldEnum = standardFieldEnum;
        }

        public boolean matchesAny(final String nameOrId)
        {
            // The id is tried before the aliases; either one matching is enough.
            return matchesId(nameOrId) || matchesAlias(nameOrId);
        }

        public boolean matchesId(final String id)
        {
            // An entry without a Jira field never matches by id.
            return jiraField != null && StringUtils.equalsIgnoreCase(id, jiraField.getId());
        }

        public boolean matchesAlias(final String id)
        {
            boolean matches = false;
            // Stops at the first alias equal to the input ignoring case. With no aliases the
            // result is false.
            for (final String alias : aliases)
            {
                if (StringUtils.equalsIgnoreCase(id, alias))
                {
                    matches = true;
                    break;
                }
            }
            return matches;
        }

        @Nullable
        public Field getJiraField()
        {
            return jiraField;
        }

        public List<String> getAliases()
        {
            // Returns the stored list itself; for aliases given through Arrays.asList that list is
            // fixed in size.
            return aliases;
        }

        public StandardFieldEnum getStandardFieldEnum()
        {
            return standardFieldEnum;
        }

        /**
         * The label shown for this standard field: the Jira field's name, or for an entry without
         * a Jira field (ID) its enum name, e.g. "Id".
         */
        public String getDefaultName()
        {
            if (jiraField != null)
                return jiraField.getName();
            return StringUtils.capitalize(standardFieldEnum.name().toLowerCase());
        }

        public String toString()
        {
            // Short-prefix style prints the simple class name followed by each field and its
            // value.
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * Shared helper that gives the immutable empty list used for entries without aliases and for a
     * null alias argument.
     */
    private static List<String> emptyList()
    {
        return Collections.emptyList();
    }
}
