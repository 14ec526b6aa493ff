/*
 * Tags each mapped field by system and kind, such as JIRA standard or OTRS ticket.
 */
package de.galmelin.jira.plugins.otrs.util;

/**
 * Field Type
 */
public enum FieldType {
    JIRA_STANDARD,
    JIRA_CUSTOM,
    OTRS_TICKET,
    OTRS_ARTICLE,
    OTRS_DYNAMIC,
    OTRS_DYNAMIC_DATE,
    OTRS_DYNAMIC_DATE_TIME
}
