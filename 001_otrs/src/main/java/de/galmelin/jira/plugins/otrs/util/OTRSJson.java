/*
 * Describes the JSON field names used when talking to OTRS: top-level keys such as UserLogin or
 * TicketID, and, in the nested Ticket and Article classes, field descriptors grouped into
 * read-only lists. Each descriptor implements JsonField: JsonFieldSingle has one name,
 * JsonFieldComplex adds a description shown in its view label, and JsonFieldPair has a plain name
 * plus an ID name. The static helpers flatten a list of descriptors into raw names or into display
 * labels, and the lookups find a Ticket or Article descriptor by any of its names. All descriptors
 * are static instances created when their class is initialised, so the same instance appears in
 * several lists.
 */
package de.galmelin.jira.plugins.otrs.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class OTRSJson {

    // error field
    public static final String ERROR = "Error";

    private static final String CONTENT_TYPE = "ContentType";

    // field names for json entities
    public static final String USERLOGIN = "UserLogin";
    public static final String PASSWORD = "Password";
    public static final String TICKET_NUMBER = "TicketNumber";
    public static final String TICKET_ID = "TicketID";
    public static final String ARTICLE_ID = "ArticleID";
    public static final String TICKET = "Ticket";
    public static final String ARTICLE = "Article";
    public static final String DYNAMICFIELD = "DynamicField";
    public static final String ATTACHMENT = "Attachment";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String ERROR_MESSAGE = "ErrorMessage";

    /**
     * Flattens the descriptors into raw names in list order: a single field adds one name, a pair
     * adds two. E.g. [Ticket.TITLE, Ticket.QUEUE] gives ["Title", "Queue", "QueueID"]. Duplicates
     * are kept, and an empty input gives an empty list.
     */
    public static List<String> getAllFieldNames(final List<JsonField> jsonFields) {
        final List<String> allJsonFieldNames = new ArrayList<String>();
        for (final JsonField jsonField : jsonFields) {
            allJsonFieldNames.addAll(jsonField.getFieldNames());
        }
        return allJsonFieldNames;
    }

    /**
     * Produces one label per descriptor rather than one per name; the same input gives ["Title",
     * "Queue/QueueID"].
     */
    public static List<String> getAllFieldNamesForView(final List<JsonField> jsonFields) {
        final List<String> allJsonFieldNames = new ArrayList<String>();
        for (final JsonField jsonField : jsonFields) {
            allJsonFieldNames.add(jsonField.getFieldNamesForView());
        }
        return allJsonFieldNames;
    }

    /**
     * Joins the labels with a comma and a space, e.g. "Title, Queue/QueueID"; an empty list yields
     * an empty string.
     */
    public static String getFieldNamesForView(final List<JsonField> jsonFields) {
        return StringUtils.join(getAllFieldNamesForView(jsonFields), ", ");
    }


    // entities


    public static final class Ticket {

        public static final JsonFieldSingle TITLE = new JsonFieldSingle("Title");
        /**
         * A third argument of true marks the field as required; QUEUE, STATE, PRIORITY and
         * CUSTOMERUSER are the required ticket fields.
         */
        public static final JsonFieldPair QUEUE = new JsonFieldPair("Queue", "QueueID", true);
        public static final JsonFieldPair TYPE = new JsonFieldPair("Type", "TypeID");
        public static final JsonFieldPair SERVICE = new JsonFieldPair("Service", "ServiceID");
        public static final JsonFieldPair SLA = new JsonFieldPair("SLA", "SLAID");
        public static final JsonFieldPair STATE = new JsonFieldPair("State", "StateID", true);
        public static final JsonFieldPair PRIORITY = new JsonFieldPair("Priority", "PriorityID", true);
        public static final JsonFieldPair OWNER = new JsonFieldPair("Owner", "OwnerID");
        public static final JsonFieldPair RESPONSIBLE = new JsonFieldPair("Responsible", "ResponsibleID");
        public static final JsonFieldPair CUSTOMERUSER = new JsonFieldPair("CustomerUser", "CustomerID", true);
        /**
         * The description is an HTML-escaped XML skeleton with <br/> breaks and &nbsp; indents, so
         * a browser shows the tags as text; the view label becomes "PendingTime:" followed by this
         * text.
         */
        public static final JsonFieldComplex PENDING_TIME = new JsonFieldComplex("PendingTime", "<br/>" +
                "&lt;PendingTime&gt;<br/>" +
                "&nbsp;&lt;!--You have a CHOICE of the next and the other 5 items at this level--&gt;<br/>" +
                "&nbsp;&lt;Diff&gt;?&lt;/Diff&gt;<br/>" +
                "&nbsp;&lt;Year&gt;?&lt;/Year&gt;<br/>" +
                "&nbsp;&lt;Month&gt;?&lt;/Month&gt;<br/>" +
                "&nbsp;&lt;Day&gt;?&lt;/Day&gt;<br/>" +
                "&nbsp;&lt;Hour&gt;?&lt;/Hour&gt;<br/>" +
                "&nbsp;&lt;Minute&gt;?&lt;/Minute&gt;<br/>" +
                "&nbsp;&lt;/PendingTime&gt;");
        /**
         * All 11 ticket descriptors; getTicketFieldByName searches them in this order.
         */
        public static final List<JsonField> ALL_TICKET_FIELDS;
        static {
            final List<JsonField> allFields = Arrays.asList(
                    TITLE,
                    QUEUE,
                    TYPE,
                    SERVICE,
                    SLA,
                    STATE,
                    PRIORITY,
                    OWNER,
                    RESPONSIBLE,
                    CUSTOMERUSER,
                    PENDING_TIME);
            ALL_TICKET_FIELDS = Collections.unmodifiableList(allFields);
        }
        /**
         * The nine ticket descriptors other than TITLE and PENDING_TIME, as the same instances
         * held in ALL_TICKET_FIELDS.
         */
        public static final List<JsonField> TICKET_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE;
        static {
            final List<JsonField> allFields = Arrays.asList(
                    QUEUE,
                    TYPE,
                    SERVICE,
                    SLA,
                    STATE,
                    PRIORITY,
                    OWNER,
                    RESPONSIBLE,
                    CUSTOMERUSER);
            TICKET_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE = Collections.unmodifiableList(allFields);
        }
    }

    public static final class Article {

        public static final JsonFieldPair COMMUNICATIONCHANNEL = new JsonFieldPair("CommunicationChannel", "CommunicationChannelID");
        public static final JsonFieldSingle ISVISIBLEFORCUSTOMER = new JsonFieldSingle("IsVisibleForCustomer");
        public static final JsonFieldPair ARTICLETYPE = new JsonFieldPair("ArticleType", "ArticleTypeID");
        public static final JsonFieldPair SENDERTYPE = new JsonFieldPair("SenderType", "SenderTypeID");
        /**
         * FROM is the only article descriptor marked required.
         */
        public static final JsonFieldSingle FROM = new JsonFieldSingle("From", true);
        public static final JsonFieldSingle SUBJECT = new JsonFieldSingle("Subject");
        public static final JsonFieldSingle BODY = new JsonFieldSingle("Body");
        public static final JsonFieldSingle CONTENTTYPE = new JsonFieldSingle("ContentType");
        public static final JsonFieldSingle TIME_UNIT = new JsonFieldSingle("TimeUnit");
        public static final JsonFieldSingle HISTORY_TYPE = new JsonFieldSingle("HistoryType");
        public static final JsonFieldSingle HISTORY_COMMENT = new JsonFieldSingle("HistoryComment");
        public static final JsonFieldSingle AUTO_RESPONSE_TYPE = new JsonFieldSingle("AutoResponseType");

        /**
         * All 12 article descriptors; getArticleFieldByName searches them in this order.
         */
        public static final List<JsonField> ALL_ARTICLE_FIELDS;
        static {
            final List<JsonField> allFields = Arrays.asList(
                    COMMUNICATIONCHANNEL,
                    ISVISIBLEFORCUSTOMER,
                    ARTICLETYPE,
                    SENDERTYPE,
                    FROM,
                    SUBJECT,
                    BODY,
                    CONTENTTYPE,
                    TIME_UNIT,
                    HISTORY_TYPE,
                    HISTORY_COMMENT,
                    AUTO_RESPONSE_TYPE);
            ALL_ARTICLE_FIELDS = Collections.unmodifiableList(allFields);
        }
        /**
         * Seven of the article descriptors, leaving out SUBJECT, BODY, CONTENTTYPE, HISTORY_TYPE
         * and HISTORY_COMMENT.
         */
        public static final List<JsonField> ARTICLE_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE;
        static {
            final List<JsonField> allFields = Arrays.asList(
                    COMMUNICATIONCHANNEL,
                    ISVISIBLEFORCUSTOMER,
                    ARTICLETYPE,
                    SENDERTYPE,
                    FROM,
                    TIME_UNIT,
                    AUTO_RESPONSE_TYPE);
            ARTICLE_FIELDS_WITH_POSSIBLE_DEFAULT_VALUE = Collections.unmodifiableList(allFields);
        }
    }

    /**
     * Plain key names for the Name and Value entries of a dynamic field object, not JsonField
     * descriptors.
     */
    public static final class DynamicField {

        public static final String NAME = "Name";
        public static final String VALUE = "Value";

    }

    /**
     * Key names inside an attachment object; like DynamicField, these are plain strings with no
     * required flag.
     */
    public static final class Attachment {

        public static final String CONTENT = "Content";
        public static final String CONTENTTYPE =  "ContentType";
        public static final String FILENAME = "Filename";

    }

    /**
     * Common view of a field descriptor: whether it is required, its main name, every name it
     * answers to, and a label for display.
     */
    public interface JsonField {

        boolean isRequired();

        String getFieldName();

        /**
         * Lists every name the field can appear under; the lookup methods at the end of the class
         * match against this list.
         */
        List<String> getFieldNames();

        String getFieldNamesForView();

    }

    /**
     * Field known by a single name; it is not required unless the two-argument constructor says
     * so.
     */
    public static class JsonFieldSingle implements JsonField {

        private final String fieldName;
        private final boolean required;

        public JsonFieldSingle(final String fieldName) {
            this.fieldName = fieldName;
            this.required = false;
        }

        public JsonFieldSingle(final String fieldName, final boolean required) {
            this.fieldName = fieldName;
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public String getFieldName() {
            return fieldName;
        }

        @Override
        public List<String> getFieldNames() {
            // Builds a new one-element read-only list on each call.
            return Collections.unmodifiableList(Arrays.asList(fieldName));
        }

        @Override
        public String getFieldNamesForView() {
            return getFieldName();
        }
    }

    /**
     * Single-name field carrying a free-text description, which changes only its display label.
     */
    public static class JsonFieldComplex extends JsonFieldSingle {

        private final String description;

        /**
         * Without a description the label still gets the separator, e.g. "Name:".
         */
        public JsonFieldComplex(final String fieldName) {
            super(fieldName);
            this.description = "";
        }

        public JsonFieldComplex(final String fieldName, final boolean required) {
            super(fieldName, required);
            this.description = "";
        }

        public JsonFieldComplex(final String fieldName, final String description) {
            super(fieldName);
            this.description = description;
        }

        public JsonFieldComplex(final String fieldName, final boolean required, final String description) {
            super(fieldName, required);
            this.description = description;
        }


        @Override
        public String getFieldNamesForView() {
            // Joins the name and the description with ':', e.g. "PendingTime" and "abc" give
            // "PendingTime:abc"; StringUtils.join treats a null description as empty.
            return StringUtils.join(new String[]{ super.getFieldNamesForView(), description }, ":");
        }
    }

    /**
     * Field with two names, a plain one and an ID one such as Queue and QueueID; either name finds
     * it in the lookups.
     */
    public static class JsonFieldPair implements JsonField {

        private final String fieldName;
        private final String fieldNameWithId;
        private final boolean required;

        public JsonFieldPair(final String fieldName, final String fieldNameWithId) {
            this.fieldName = fieldName;
            this.fieldNameWithId = fieldNameWithId;
            this.required = false;
        }

        public JsonFieldPair(final String fieldName, final String fieldNameWithId, final boolean required) {
            this.fieldName = fieldName;
            this.fieldNameWithId = fieldNameWithId;
            this.required = required;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public String getFieldName() {
            return fieldName;
        }

        /**
         * Not part of JsonField, so callers must hold a JsonFieldPair to reach it.
         */
        public String getFieldNameWithId() {
            return fieldNameWithId;
        }

        @Override
        public List<String> getFieldNames() {
            // Plain name first, ID name second; this order sets both the flattened names and the
            // view label.
            return Collections.unmodifiableList(Arrays.asList(fieldName, fieldNameWithId));
        }

        @Override
        public String getFieldNamesForView() {
            return StringUtils.join(getFieldNames(), "/");
        }
    }

    /**
     * Finds a ticket descriptor by either of its names, so "Queue" and "QueueID" both return
     * Ticket.QUEUE; returns null when nothing matches.
     */
    public static JsonField getTicketFieldByName(final String name) {
        return getJsonFieldFromList(OTRSJson.Ticket.ALL_TICKET_FIELDS, name);
    }

    /**
     * Same lookup over the article descriptors, e.g. "SenderTypeID" returns Article.SENDERTYPE.
     */
    public static JsonField getArticleFieldByName(final String name) {
        return getJsonFieldFromList(OTRSJson.Article.ALL_ARTICLE_FIELDS, name);
    }

    /**
     * Linear search using List.contains, so matching is exact and case-sensitive; a null name
     * matches nothing, because no listed descriptor holds a null name.
     */
    private static JsonField getJsonFieldFromList(final List<JsonField> listOfFields, final String name) {
        JsonField matchingField = null;
        for (final JsonField jsonField : listOfFields) {
            final List<String> fieldNames = jsonField.getFieldNames();
            if (fieldNames.contains(name)) {
                matchingField = jsonField;
                // Stops at the first hit, so if two descriptors shared a name, the one earlier in
                // the list would win.
                break;
            }
        }
        return matchingField;
    }
}
