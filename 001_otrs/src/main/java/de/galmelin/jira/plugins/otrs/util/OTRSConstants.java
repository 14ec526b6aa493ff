/*
 * Collects the fixed strings the plugin shares: its key and configuration action, pieces of OTRS
 * webservice paths, String.format templates for ticket links, note and visibility values, and, in
 * PluginSettings, the names of its settings. Nothing here holds mutable state. The only computed
 * member is PluginSettings.ALL_KEYS, a read-only list built once by a static initializer when
 * PluginSettings is initialised.
 */
package de.galmelin.jira.plugins.otrs.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Final so it cannot be subclassed; every member is a static constant or a nested class.
 */
public final class OTRSConstants {

    public static final boolean LICENSING_ACTIVATED = true;

    // misc
    public static final String PLUGIN_KEY = "de.galmelin.jira.plugins.otrs_integration";
    /**
     * Jira action path; the part after '!' selects the action's default command, and '.jspa' is
     * the suffix Jira gives its actions.
     */
    public static final String CONFIG_ACTION = "OTRSIntegrationConfig!default.jspa";
    /**
     * Begins and ends with a newline, so placing it between two text blocks puts the dashed rule
     * on a line of its own.
     */
    public static final String LINE_SEPARATOR = "\n-------------------\n";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String UTF_8 = "utf8";

    /**
     * Ends with a slash so a webservice name can follow directly, e.g. OTRS_NPH_WS +
     * DEFAULT_OTRS_REST_WEBSERVICE gives
     * "/nph-genericinterface.pl/Webservice/GenericTicketConnectorREST".
     */
    public static final String OTRS_NPH_WS = "/nph-genericinterface.pl/Webservice/";
    public static final String OTRS_SOAP_URI_ENDPOINT = "GenericTicketConnector";
    public static final String DEFAULT_OTRS_REST_WEBSERVICE = "GenericTicketConnectorREST";

    public static final String EMPTY_VALUE = "-";
    public static final String SEPARATOR_FOR_OTRS = ",";
    /**
     * String.format template taking the ticket ID first and the issue ID second, e.g.
     * format(OTRS_LINK_GLOBALID_STRING, "42", "10100") gives "ticketId=42&issueId=10100".
     */
    public static final String OTRS_LINK_GLOBALID_STRING = "ticketId=%s&issueId=%s";
    /**
     * Takes the ticket number, then a second value shown in parentheses, e.g. "1000123" and
     * "Printer" give "OTRS Ticket#1000123 (Printer)".
     */
    public static final String OTRS_LINK_TITLE_STRING = "OTRS Ticket#%s (%s)";
    /**
     * Starts with a slash, so it joins a base URL that has no trailing slash; the ticket ID goes
     * after TicketID=, and the query separates parameters with ';'.
     */
    public static final String OTRS_LINK_URL_STRING = "/index.pl?Action=AgentTicketZoom;TicketID=%s";
    public static final String NOTE_INTERNAL = "note-internal";
    public static final String NOTE_EXTERNAL = "note-external";
    /**
     * Flag values kept as the strings "1" and "0", not as Java booleans.
     */
    public static final String IS_VISIBLE_FOR_CUSTOMER_TRUE = "1";
    public static final String IS_VISIBLE_FOR_CUSTOMER_FALSE = "0";

    public static final String DEFAULT = "default";
    public static final String DUMMY_NUMBER = "-1";

    /**
     * Ends with a dot so a suffix can be appended to form a complete i18n key.
     */
    public static final String I18N_FIELD_TYPE_PREFIX = "cwx.otrs-integration.field.type.";

    /**
     * Names of the plugin's settings; GLOBAL_KEY carries the prefix that they share.
     */
    public static final class PluginSettings {

        /**
         * Ends with a colon so a setting key can be appended, e.g. GLOBAL_KEY + OTRSURL gives
         * "de.galmelin.jira.plugins.otrs_integration:otrs.url".
         */
        public static final String GLOBAL_KEY = "de.galmelin.jira.plugins.otrs_integration:";
        public static final String OTRSURL = "otrs.url";
        public static final String OTRSURL_FORLINK = "otrs.url.for.link";
        public static final String OTRS_REST_WEBSERVICE = "otrs.rest.webservice";

        public static final String OTRS_USERLOGIN = "otrs.userlogin";
        public static final String OTRS_PASSWORD = "otrs.password";

        public static final String CUSTOMFIELD_WITH_OTRS_TICKETID = "otrs.ticket.id.field";
        public static final String DYNAMICFIELD_WITH_JIRA_ISSUEKEY = "jira.issue.key.field";

        public static final String COMMENT_EVENT_IDS = "comment.events";
        public static final String MAPPING_EVENT_IDS = "mapping.events";
        public static final String JIRA_PROJECT_FILTER = "jira.project.filter";
        public static final String JIRA_SPECIAL_USER = "jira.special.user";

        public static final String CREATE_OTRS_TICKET_ACTION_IS_ACTIVE = "create.otrs.ticket.action.is.active";
        public static final String CREATE_OTRS_TICKET_ACTION_ALLOWED_GROUPS = "create.otrs.ticket.action.allowed.groups";
        public static final String CREATE_OTRS_TICKET_ACTION_ALLOWED_ROLES = "create.otrs.ticket.action.allowed.roles";
        public static final String CUSTOMFIELD_OTRS_QUEUE = "customfield.otrs.queue";
        public static final String CUSTOMFIELD_OTRS_CUSTOMER = "customfield.otrs.customer";
        public static final String CREATE_OTRS_TICKET_ACTION_IS_READONLY = "create.otrs.ticket.action.is.readonly";

        public static final String OTRS_COMMENT_ACTION_ALLOWED_GROUPS = "otrs.comment.action.allowed.groups";
        public static final String OTRS_COMMENT_ACTION_ALLOWED_ROLES = "otrs.comment.action.allowed.roles";
        public static final String OTRS_COMMENT_WITH_TIME_UNIT = "otrs.comment.with.time.unit";
        public static final String OTRS_COMMENT_WITH_TIME_UNIT_REQUIRED = "otrs.comment.with.time.unit.required";

        public static final String OTRS_SUBJECT_PREFIX = "otrs.subject.prefix";

        /**
         * Read-only list of 21 of the setting names above, in a fixed order.
         */
        public static final List<String> ALL_KEYS;
        static {
            // Arrays.asList gives a fixed-size list backed by an array that only this block can
            // reach.
            final List<String> allKeys = Arrays.asList(
                    PluginSettings.OTRSURL_FORLINK,
                    PluginSettings.OTRS_REST_WEBSERVICE,
                    PluginSettings.OTRS_USERLOGIN,
                    PluginSettings.OTRS_PASSWORD,
                    PluginSettings.DYNAMICFIELD_WITH_JIRA_ISSUEKEY,
                    PluginSettings.COMMENT_EVENT_IDS,
                    PluginSettings.MAPPING_EVENT_IDS,
                    PluginSettings.JIRA_PROJECT_FILTER,
                    PluginSettings.JIRA_SPECIAL_USER,
                    PluginSettings.CREATE_OTRS_TICKET_ACTION_IS_ACTIVE,
                    PluginSettings.CREATE_OTRS_TICKET_ACTION_ALLOWED_GROUPS,
                    PluginSettings.CREATE_OTRS_TICKET_ACTION_ALLOWED_ROLES,
                    PluginSettings.CUSTOMFIELD_OTRS_QUEUE,
                    PluginSettings.CUSTOMFIELD_OTRS_CUSTOMER,
                    PluginSettings.CREATE_OTRS_TICKET_ACTION_IS_READONLY,
                    PluginSettings.OTRS_COMMENT_ACTION_ALLOWED_GROUPS,
                    PluginSettings.OTRS_COMMENT_ACTION_ALLOWED_ROLES,
                    PluginSettings.OTRS_COMMENT_WITH_TIME_UNIT,
                    PluginSettings.OTRS_COMMENT_WITH_TIME_UNIT_REQUIRED,
                    PluginSettings.OTRS_SUBJECT_PREFIX,
                    PluginSettings.CUSTOMFIELD_WITH_OTRS_TICKETID
                    );
            // The wrapper makes add, remove and set throw UnsupportedOperationException, and the
            // backing list is referenced only here, so the contents cannot change.
            ALL_KEYS = Collections.unmodifiableList(allKeys);
        }
    }

}
