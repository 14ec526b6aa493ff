package de.galmelin.jira.plugins.sol.utils;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class FieldOptionUtils {

    private static final Logger LOG = Logger.getLogger(FieldOptionUtils.class);

    private FieldOptionUtils() {}

    /**
     * Retrieve the option objects for both parent and child of a custom field
     * option that corresponds to the given names.
     *
     * @param rootOptionValue
     *            The parent option's name
     * @param levelOneOptionValue
     *            The child option's name
     * @param customField
     *            The field from which the option should come
     * @param projectId
     *            The project id
     * @param issueTypeId
     *            The issue type id
     * @return A pair of options for both root and first level of the cascading
     *         select
     */
    public static Pair<Option, Option> getCascadingSelectOptionByName(String rootOptionValue,
                                                                      String levelOneOptionValue,
                                                                      CustomField customField,
                                                                      Long projectId,
                                                                      String issueTypeId) {
        Option matchingRootOption = null;
        for (Option rootOption : FieldOptionUtils.getOptionsForCustomField(customField, projectId, issueTypeId)) {
            // Matching ignores case and stops at the first hit, so two roots differing only in
            // case resolve to whichever the config lists first. A null name matches only an option
            // whose value is also null.
            if (StringUtils.equalsIgnoreCase(rootOptionValue, rootOption.getValue())) {
                // found matching option
                matchingRootOption = rootOption;
                break;
            }
        }

        Option matchingLevelOneOption = null;
        // The child is searched only under the matched root, so a child name that exists only
        // under another root still gives null. If no root matched, the child is never looked up.
        if (matchingRootOption != null) {
            for (Option levelOneOption : matchingRootOption.getChildOptions()) {
                if (StringUtils.equalsIgnoreCase(levelOneOptionValue, levelOneOption.getValue())) {
                    // found matching option
                    matchingLevelOneOption = levelOneOption;
                    break;
                }
            }
        }
        LOG.debug("[TWXC][getCascadingSelectOptionByName] root=" + matchingRootOption + " levelOne="
                + matchingLevelOneOption);
        // Either side of the pair may be null, and both are null for a null field or an empty
        // option list. Callers must check each member.
        return Pair.of(matchingRootOption, matchingLevelOneOption);
    }

    /**
     * Try to get the actual JIRA option object from the field option that corresponds to the given name.
     *
     * @return The corresponding option object
     */
    public static Option getOptionByName(String optionValue, CustomField customField, Long projectId,
                                         String issueTypeId) {
        return getMatchingOption(optionValue, FieldOptionUtils.getOptionsForCustomField(customField, projectId,
                issueTypeId));
    }

    /**
     * Try to get the actual JIRA option object from the field option that corresponds to the given name.
     *
     * @return The corresponding option object
     */
    public static Option getOptionByName(String optionValue, CustomField customField, Issue issue) {
        return getMatchingOption(optionValue, FieldOptionUtils.getOptionsForCustomField(customField, issue));
    }

    /**
     * Retrieve the option with the given name from a list object.
     *
     * @param optionValue
     * @param options
     * @return The matching object or null if none was found
     */
    public static Option getMatchingOption(String optionValue, List<Option> options) {
        // Same case-insensitive first-match rule as the cascading lookup. An empty list or no
        // match returns null rather than throwing.
        for (Option option : options) {
            if (StringUtils.equalsIgnoreCase(optionValue, option.getValue())) {
                // found matching option
                LOG.debug("[TWXC][getMatchingOption] found matching option: " + option.getValue());
                return option;
            }
        }
        return null;
    }

    /**
     * Retrieve the list of RootOptions for the given issue
     * 
     * @param customField
     * @param issue
     * @return List of RootOption objects
     */
    public static List<Option> getOptionsForCustomField(CustomField customField, Issue issue) {
        FieldConfig fieldConfig = null;
        if (customField != null) {
            // A null field, or no config relevant to this issue, falls through to an empty list.
            fieldConfig = customField.getRelevantConfig(issue);
        }
        return getOptionsForFieldConfig(fieldConfig);
    }

    /**
     * Retrieve the list of RootOptions for a given project and issue type
     * 
     * @param customField
     * @param projectId
     * @param issueTypeId
     * @return List of RootOption objects
     */
    public static List<Option> getOptionsForCustomField(CustomField customField, Long projectId, String issueTypeId) {
        FieldConfig fieldConfig = null;
        if (customField != null) {
            // Builds the context from the two ids alone, so options resolve without an Issue
            // object. The config chosen depends on both project and issue type.
            IssueContextImpl issueContext = new IssueContextImpl(projectId, issueTypeId);
            fieldConfig = customField.getRelevantConfig(issueContext);
        }
        return getOptionsForFieldConfig(fieldConfig);
    }

    /**
     * Returns only top-level options; the children of a cascading select are reached through
     * getChildOptions on each root.
     */
    public static List<Option> getOptionsForFieldConfig(FieldConfig fieldConfig) {
        if (fieldConfig != null) {
            Options optionsObj = getOptionsManager().getOptions(fieldConfig);
            return optionsObj.getRootOptions();
        }
        // With no relevant config this is an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    public static List<Version> getVersions(Long projectId) {
        // A null project id gives an immutable empty list instead of a lookup.
        if (projectId != null) {
            return getVersionManager().getVersions(projectId);
        }
        return Collections.emptyList();
    }

    public static List<ProjectComponent> getComponents(Long projectId) {
        if (projectId != null) {
            Project project = getProjectManager().getProjectObj(projectId);
            if (project != null) {
                // Copied into an ArrayList to return a List; unlike the empty fallbacks, this
                // result is mutable.
                return new ArrayList<>(project.getProjectComponents());
            }
        }

        return Collections.emptyList();
    }

    /**
     * Managers are fetched through ComponentAccessor on every call rather than held in fields.
     */
    public static ProjectManager getProjectManager() {
        return ComponentAccessor.getProjectManager();
    }

    public static CustomFieldManager getCustomFieldManager() {
        return ComponentAccessor.getCustomFieldManager();
    }

    public static FieldManager getFieldManager() {
        return ComponentAccessor.getFieldManager();
    }

    public static OptionsManager getOptionsManager() {
        return ComponentAccessor.getOptionsManager();
    }

    public static VersionManager getVersionManager() {
        return ComponentAccessor.getVersionManager();
    }

    /**
     * Carries a value plus flags telling callers how to treat it. The one-argument constructor
     * sets every flag false.
     */
    public static class FieldValueWrapper {
        private final Object  value;
        private final boolean isDate;
        private final boolean isDateTime;
        private final boolean isCascadingSelect;

        public FieldValueWrapper(Object value) {
            this.value = value;
            isDate = false;
            isDateTime = false;
            isCascadingSelect = false;
        }

        public FieldValueWrapper(Object value, boolean isDate, boolean isDateTime, boolean isCascadingSelect) {
            this.value = value;
            this.isDate = isDate;
            this.isDateTime = isDateTime;
            this.isCascadingSelect = isCascadingSelect;
        }

        public Object getValue() {
            return value;
        }

        public boolean isDate() {
            return isDate;
        }
        
        public boolean isDateTime() {
            return isDateTime;
        }

        public boolean isCascadingSelect() {
            return isCascadingSelect;
        }
    }
}
