/*
 * Drives the integration end to end through one host started on a free port in a temporary home,
 * posting admin and issue forms over HTTP as named users and reading back rendered pages, Location
 * headers and the tickets recorded by the OtrsServer component. start() saves the ticket context
 * once, together with its field mappings and default values, and the ticket tests rely on them.
 * Host, OTRS server and all data persist across tests, so tickets, articles and comments
 * accumulate and most tests save their context again before using it. Helpers at the end build
 * requests, extract ids from edit links and turn a ticket's dynamic field list into a map.
 */
package example;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.issue.Comments;
import standin.issue.Fields;
import standin.issue.Issues;
import standin.issue.Links;
import standin.issue.StandinIssue;
import standin.otrs.OtrsServer;

import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 001_otrs through the host (shipped data file) and the OTRS replacement: the admin pages per context, field
 * mappings, default values, a ticket created from an issue, an article sent to it, the permission rules of the
 * article action and the REST info. Context "External Status" (customfield_10011) serves the admin pages, context
 * "OTRS Ticket ID" (customfield_10001) the tickets: both fields are empty on the shipped issues.
 */
public class OtrsIntegrationTest {
    private static final String ADMIN = "/secure/admin/";
    private static final String ADMIN_CONTEXT = "customfield_10011";
    private static final String TICKET_CONTEXT = "customfield_10001";

    /**
     * One folder for the whole class, created before start() and removed after the class finishes,
     * so every run begins with a fresh home.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Shared by every test; tickets, links and comments created by one test remain visible to
     * later ones.
     */
    private static Main host;
    private static OtrsServer otrs;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the host choose a free port; the OTRS server's own port is read later
        // through otrsUrl().
        host = new Main().port(0).home(home.getRoot()).start();
        // The tests read the tickets and articles the integration sends through this component's
        // getTickets() and getTicket().
        otrs = host.getComponent(OtrsServer.class);
        // Saved first because every mapping and default value below is posted against this
        // context.
        saveContext(TICKET_CONTEXT);
        // values converted for OTRS: date, date-time, option, options, cascading options, user, standard field
        addMapping(TICKET_CONTEXT, "customfield_10004", "OTRS_DYNAMIC_DATE", "GoLive");
        // The standard "created" field is sent as a date-time; ticketIsCreatedFromAnIssue converts
        // its expected value to the local zone.
        addMapping(TICKET_CONTEXT, "created", "OTRS_DYNAMIC_DATE_TIME", "JiraCreated");
        addMapping(TICKET_CONTEXT, "customfield_10008", "OTRS_DYNAMIC", "Severity");
        addMapping(TICKET_CONTEXT, "customfield_10009", "OTRS_DYNAMIC", "Platforms");
        addMapping(TICKET_CONTEXT, "customfield_10010", "OTRS_DYNAMIC", "Location");
        addMapping(TICKET_CONTEXT, "customfield_10007", "OTRS_DYNAMIC", "Contact");
        addMapping(TICKET_CONTEXT, "priority", "OTRS_DYNAMIC", "JiraPriority");
        // This mapping fills the ticket field Type, so the created ticket shows the issue's value
        // instead of the default "Unclassified" set below.
        addMapping(TICKET_CONTEXT, "customfield_10005", "OTRS_TICKET", "Type");
        // Each default is posted on its own and must be answered with a redirect; Queue and
        // CustomerUser are later replaced by form values, while State and Priority reach the
        // ticket only from here.
        for (String[] d : new String[][] {{"State", "new"}, {"Priority", "3 normal"}, {"Queue", "Misc"},
                {"Type", "Unclassified"}, {"CustomerUser", "default@example.com"}}) {
            assertEquals(302, Http.post(host, ADMIN + "AddOrEditDefaultValue.jspa", "admin", "context", TICKET_CONTEXT,
                    "confirm", "true", "otrsFieldName", d[0], "otrsDefaultFieldValue", d[1]).statusCode());
        }
    }

    @AfterClass
    public static void stop() {
        // host stays null if start() failed before the assignment, so stop() must not call it
        // then.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void contextConfigIsShownEditedSavedAndDeleted() throws Exception {
        // Repeated keys such as commentEvents post several values; the page below shows ids
        // resolved to names, e.g. project 10001 as "Support (SUP)", role 10001 as "Developers" and
        // user mary as "Mary Support".
        saveContext(ADMIN_CONTEXT, "otrsSubjectPrefix", "[Jira] ", "jiraProjectFilter", "10001",
                "commentEvents", "6", "commentEvents", "1", "createOtrsTicketActionAcivated", "true",
                "createOtrsTicketActionAllowedGroups", "jira-developers", "otrsCommentActionAllowedRoles", "10001",
                "jiraSpecialUsers", "mary");
        String page = page(ADMIN + "OTRSIntegrationConfig!default.jspa?context=" + ADMIN_CONTEXT);
        assertTrue(page.contains("<h2>Context: External Status (" + ADMIN_CONTEXT + ")</h2>"));
        assertTrue(page.contains("<td id=\"otrsUrl\">" + otrsUrl() + "</td>"));
        assertTrue(page.contains("<td id=\"otrsSubjectPrefix\">[Jira] </td>"));
        assertTrue(page.contains("<td id=\"jiraProjectFilter\">Support (SUP)</td>"));
        assertTrue(page.contains("<td id=\"commentEvents\">Issue Commented, Issue Created</td>"));
        assertTrue(page.contains("<td id=\"createOtrsTicketActionAcivated\">true</td>"));
        assertTrue(page.contains("<td id=\"createOtrsTicketActionAllowedGroups\">jira-developers</td>"));
        assertTrue(page.contains("<td id=\"otrsCommentActionAllowedRoles\">Developers</td>"));
        assertTrue(page.contains("<td id=\"jiraSpecialUsers\">Mary Support</td>"));
        // The edit form is prefilled with the stored values, keeping the prefix's trailing space.
        assertTrue(page(ADMIN + "OTRSIntegrationConfig!edit.jspa?context=" + ADMIN_CONTEXT)
                .contains("name=\"otrsSubjectPrefix\" value=\"[Jira] \""));
        // the form offers only text and read-only fields that are no context yet
        String addForm = page(ADMIN + "OTRSIntegrationConfig!edit.jspa");
        // Both indexOf calls search from the start, so this only works while no other select
        // element closes before the context select.
        addForm = addForm.substring(addForm.indexOf("<select id=\"context\""), addForm.indexOf("</select>"));
        assertTrue(addForm.contains("<option value=\"customfield_10005\""));
        assertFalse(addForm.contains("<option value=\"" + ADMIN_CONTEXT + "\""));
        // customfield_10004 is a date field (mapped above as OTRS_DYNAMIC_DATE), so it must not be
        // offered.
        assertFalse(addForm.contains("<option value=\"customfield_10004\""));

        // A blank URL (a single space) and an empty login are both rejected; the answer is the
        // form again with status 200, and the password entered is echoed back.
        HttpResponse<String> invalid = Http.post(host, ADMIN + "OTRSIntegrationConfig!save.jspa", "admin",
                "context", ADMIN_CONTEXT, "otrsUrl", " ", "otrsUserLogin", "", "otrsPassword", "secret",
                "dynamicFieldWithJiraKey", "JiraKey");
        assertEquals(200, invalid.statusCode());
        for (String field : new String[] {"otrsUrl", "otrsUserLogin"}) {
            assertTrue(invalid.body().contains("id=\"error-" + field + "\">This field is required.</span>"));
        }
        assertFalse(invalid.body().contains("error-otrsPassword"));
        assertTrue(invalid.body().contains("name=\"otrsPassword\" value=\"secret\""));
        // The failed save leaves the stored URL unchanged.
        assertTrue(page(ADMIN + "OTRSIntegrationConfig!default.jspa?context=" + ADMIN_CONTEXT)
                .contains("<td id=\"otrsUrl\">" + otrsUrl() + "</td>"));
        // A post without any fields is refused with an error on the context itself.
        assertTrue(Http.post(host, ADMIN + "OTRSIntegrationConfig!save.jspa", "admin").body()
                .contains("id=\"error-context\">"));

        assertTrue(page(ADMIN + "OTRSIntegrationConfig!confirmDelete.jspa?context=" + ADMIN_CONTEXT)
                .contains("Delete all settings of the context <strong>External Status (" + ADMIN_CONTEXT));
        // Deleting redirects to the default page without a context parameter, after which the
        // context id appears nowhere on it.
        HttpResponse<String> deleted = Http.post(host, ADMIN + "OTRSIntegrationConfig!delete.jspa", "admin",
                "context", ADMIN_CONTEXT);
        assertEquals(302, deleted.statusCode());
        assertTrue(location(deleted).endsWith(ADMIN + "OTRSIntegrationConfig!default.jspa"));
        assertFalse(page(ADMIN + "OTRSIntegrationConfig!default.jspa").contains(ADMIN_CONTEXT));
        // admins only
        assertEquals(302, Http.get(host, ADMIN + "OTRSIntegrationConfig!default.jspa", "fred").statusCode());
    }

    @Test
    public void mappingsAreAddedEditedAndDeletedPerContext() throws Exception {
        // Saved again because contextConfigIsShownEditedSavedAndDeleted deletes this context and
        // JUnit does not fix the test order.
        saveContext(ADMIN_CONTEXT);
        String id = addMapping(ADMIN_CONTEXT, "customfield_10008", "OTRS_DYNAMIC", "SeverityOfIssue");
        assertTrue(page(ADMIN + "AddOrEditMapping.jspa?context=" + ADMIN_CONTEXT + "&mappingId=" + id)
                .contains("name=\"otrsFieldName\" value=\"SeverityOfIssue\""));
        // Posting with an existing mappingId edits that mapping in place: the same id now maps
        // summary to the ticket field Title.
        assertRedirectToConfig(Http.post(host, ADMIN + "AddOrEditMapping.jspa", "admin", "context", ADMIN_CONTEXT,
                "mappingId", id, "confirm", "true", "jiraFieldName", "summary", "otrsFieldType", "OTRS_TICKET",
                "otrsFieldName", "Title"));
        String page = page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + ADMIN_CONTEXT);
        // The row shows the Jira field's display name with its id, the type label and the edit
        // link; "&amp;" appears because the link is HTML-escaped.
        assertTrue(Pattern.compile("<td>Summary \\(summary\\)</td>\\s*<td>Ticket field</td>\\s*<td>Title</td>\\s*"
                + "<td>\\s*<a href=\"AddOrEditMapping.jspa\\?context=" + ADMIN_CONTEXT + "&amp;mappingId=" + id + "\"")
                .matcher(page).find());
        // The old OTRS name is gone, showing that the edit replaced the mapping rather than adding
        // one.
        assertFalse(page.contains("SeverityOfIssue"));
        // another context does not see it
        assertFalse(page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + TICKET_CONTEXT)
                .contains("mappingId=" + id + "\""));

        // An unknown ticket field name is refused with status 200 and an error message, and
        // nothing is stored.
        HttpResponse<String> invalid = Http.post(host, ADMIN + "AddOrEditMapping.jspa", "admin", "context",
                ADMIN_CONTEXT, "confirm", "true", "jiraFieldName", "summary", "otrsFieldType", "OTRS_TICKET",
                "otrsFieldName", "NoSuchTicketField");
        assertEquals(200, invalid.statusCode());
        assertTrue(invalid.body().contains("id=\"error-otrsFieldName\">Invalid ticket field name.</span>"));
        assertFalse(page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + ADMIN_CONTEXT).contains("NoSuchTicketField"));

        // A GET on DeleteEntity only shows the confirmation; the POST with confirm=true deletes.
        assertTrue(page(ADMIN + "DeleteEntity.jspa?context=" + ADMIN_CONTEXT + "&entityType=mapping&entityId=" + id)
                .contains("Delete this field mapping (ID " + id + ")?"));
        assertRedirectToConfig(Http.post(host, ADMIN + "DeleteEntity.jspa", "admin", "context", ADMIN_CONTEXT,
                "entityType", "mapping", "entityId", id, "confirm", "true"));
        assertFalse(page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + ADMIN_CONTEXT).contains("mappingId=" + id + "\""));
    }

    @Test
    public void defaultValuesAreAddedEditedAndDeletedPerContext() throws Exception {
        saveContext(ADMIN_CONTEXT);
        String form = ADMIN + "AddOrEditDefaultValue.jspa";
        // Adding answers only a redirect, so the new value's id is read from its edit link on the
        // config page.
        assertRedirectToConfig(Http.post(host, form, "admin", "context", ADMIN_CONTEXT, "confirm", "true",
                "otrsFieldName", "SLA", "otrsDefaultFieldValue", "Gold"));
        Matcher edit = Pattern.compile("<td>Ticket field</td>\\s*<td>SLA</td>\\s*<td>Gold</td>\\s*<td>\\s*<a href=\""
                + "AddOrEditDefaultValue.jspa\\?context=" + ADMIN_CONTEXT + "&amp;defaultFieldValueId=(\\d+)\"")
                .matcher(page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + ADMIN_CONTEXT));
        assertTrue(edit.find());
        String id = edit.group(1);
        assertTrue(page(form + "?context=" + ADMIN_CONTEXT + "&defaultFieldValueId=" + id)
                .contains("name=\"otrsDefaultFieldValue\" value=\"Gold\""));
        // Editing the same id changes both name and value; the row is then listed as an article
        // field, while SLA was listed as a ticket field.
        assertRedirectToConfig(Http.post(host, form, "admin", "context", ADMIN_CONTEXT, "confirm", "true",
                "defaultFieldValueId", id, "otrsFieldName", "TimeUnit", "otrsDefaultFieldValue", "5"));
        String page = page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + ADMIN_CONTEXT);
        assertTrue(Pattern.compile("<td>Article field</td>\\s*<td>TimeUnit</td>\\s*<td>5</td>").matcher(page).find());
        assertFalse(page.contains("<td>Gold</td>"));

        // Both errors are reported at once: the unknown field name, and the value " ", which
        // counts as empty.
        HttpResponse<String> invalid = Http.post(host, form, "admin", "context", ADMIN_CONTEXT, "confirm", "true",
                "otrsFieldName", "NoSuchField", "otrsDefaultFieldValue", " ");
        assertEquals(200, invalid.statusCode());
        assertTrue(invalid.body().contains("id=\"error-otrsFieldName\">Invalid field name.</span>"));
        assertTrue(invalid.body().contains("id=\"error-otrsDefaultFieldValue\">Empty default value.</span>"));

        // entityType selects which list the id is deleted from: "defaultValue" here, "mapping" for
        // field mappings.
        assertRedirectToConfig(Http.post(host, ADMIN + "DeleteEntity.jspa", "admin", "context", ADMIN_CONTEXT,
                "entityType", "defaultValue", "entityId", id, "confirm", "true"));
        assertFalse(page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + ADMIN_CONTEXT)
                .contains("defaultFieldValueId=" + id + "\""));
    }

    @Test
    public void editOfAnUnknownMappingOrDefaultValueShowsAnError() throws Exception {
        // Id 99999 is assumed not to exist; an unknown id yields status 200 with an error list
        // entry instead of a redirect.
        HttpResponse<String> mapping = Http.post(host, ADMIN + "AddOrEditMapping.jspa", "admin", "context",
                ADMIN_CONTEXT, "mappingId", "99999", "confirm", "true", "jiraFieldName", "summary", "otrsFieldType",
                "OTRS_TICKET", "otrsFieldName", "Title");
        assertEquals(200, mapping.statusCode());
        assertTrue(mapping.body().contains("<li>Could not find mapping with ID 99999</li>"));
        HttpResponse<String> value = Http.post(host, ADMIN + "AddOrEditDefaultValue.jspa", "admin", "context",
                ADMIN_CONTEXT, "defaultFieldValueId", "99999", "confirm", "true", "otrsFieldName", "State",
                "otrsDefaultFieldValue", "open");
        assertEquals(200, value.statusCode());
        assertTrue(value.body().contains("<li>Could not find default field value with ID 99999</li>"));
    }

    @Test
    public void ticketIsCreatedFromAnIssue() throws Exception {
        // Saving again with the create action on; the mappings and defaults from start() must
        // still apply, since the assertions below expect their values.
        saveContext(TICKET_CONTEXT, "otrsSubjectPrefix", "[Jira] ", "createOtrsTicketActionAcivated", "true");
        // Without a context parameter the form first offers the contexts to choose from.
        assertTrue(page("/secure/CreateOtrsTicket!default.jspa?key=TEST-1")
                .contains("<option value=\"" + TICKET_CONTEXT + "\">OTRS Ticket ID (" + TICKET_CONTEXT + ")</option>"));
        assertTrue(page("/secure/CreateOtrsTicket!default.jspa?key=TEST-1&context=" + TICKET_CONTEXT)
                .contains("id=\"create-otrs-ticket-form\""));

        Map<String, Object> ticket = createTicket("TEST-1", "Raw");
        StandinIssue issue = host.getComponent(Issues.class).getIssueByCurrentKey("TEST-1");
        String ticketId = (String) ticket.get("TicketID");
        // The new ticket's id is written back into the issue's custom field of the context.
        assertEquals(ticketId, issue.getCustomFieldValue(host.getComponent(Fields.class).getCustomFieldObject(TICKET_CONTEXT)));
        // caller (form) before mapping before default
        assertEquals("Login fails for users with umlauts", ticket.get("Title"));
        assertEquals("Raw", ticket.get("Queue"));
        assertEquals("customer@example.com", ticket.get("CustomerUser"));
        assertEquals("CHG-1001", ticket.get("Type"));
        assertEquals("new", ticket.get("State"));
        assertEquals("3 normal", ticket.get("Priority"));
        Map<?, ?> article = (Map<?, ?>) ((List<?>) ticket.get("Article")).get(0);
        // The subject is the context's prefix followed by the issue summary.
        assertEquals("[Jira] Login fails for users with umlauts", article.get("Subject"));
        assertEquals("Users whose name contains an umlaut cannot sign in.", article.get("Body"));
        assertEquals("admin@example.com", article.get("From"));
        assertEquals("note-internal", article.get("ArticleType"));
        // The issue was created at 09:00 in UTC+1, so on a machine in UTC the expected value reads
        // 08:00:00; converting to the system zone keeps the assertion independent of where it
        // runs.
        String created = OffsetDateTime.parse("2024-01-10T09:00:00+01:00").atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // JiraKey comes from dynamicFieldWithJiraKey in saveContext; a date is sent with midnight
        // time, several options joined by ", ", a cascading value as "parent:child", a user by
        // user name and the priority by name.
        Map<String, Object> expected = new HashMap<>(Map.of("JiraKey", "TEST-1", "GoLive", "2024-03-01 00:00:00",
                "JiraCreated", created, "Severity", "Major", "Platforms", "Windows, Linux", "Location", "Germany:Berlin",
                "Contact", "mary", "JiraPriority", "High"));
        assertEquals(expected, dynamicFields(ticket));

        // Exactly one remote link is expected; its title repeats the ticket number and id, and its
        // URL opens the ticket in the OTRS agent view.
        List<RemoteIssueLink> links = host.getComponent(Links.class)
                .getRemoteIssueLinksForIssue(null, issue).getRemoteIssueLinks();
        assertEquals(1, links.size());
        assertEquals("OTRS Ticket#" + ticket.get("TicketNumber") + " (" + ticketId + ")", links.get(0).getTitle());
        assertEquals(otrsUrl() + "/index.pl?Action=AgentTicketZoom;TicketID=" + ticketId, links.get(0).getUrl());

        // a second try on the same issue warns and sends nothing
        assertTrue(page("/secure/CreateOtrsTicket!default.jspa?key=TEST-1&context=" + TICKET_CONTEXT)
                .contains("id=\"otrs-ticket-exists\""));
        // Counting before the second attempt proves that it reaches no ticket on the OTRS side.
        int tickets = otrs.getTickets().size();
        assertTrue(Http.post(host, "/secure/CreateOtrsTicket.jspa", "admin", "id", "10000", "context", TICKET_CONTEXT,
                "queue", "Raw").body().contains("id=\"otrs-error\""));
        assertEquals(tickets, otrs.getTickets().size());
    }

    /** Who may create a ticket: only with the create action on, then by its groups (or roles, or CREATE_ISSUES). */
    @Test
    public void ticketCreationFollowsTheContextsCreateSettings() throws Exception {
        // Saving without createOtrsTicketActionAcivated leaves the create action off, so even
        // admin is sent back to the issue.
        saveContext(TICKET_CONTEXT);
        String form = "/secure/CreateOtrsTicket!default.jspa?key=TEST-3&context=" + TICKET_CONTEXT;
        HttpResponse<String> denied = Http.get(host, form, "admin");
        assertEquals(302, denied.statusCode());
        assertTrue(location(denied).endsWith("/jira/browse/TEST-3"));
        // The POST is refused as well: a redirect and no new ticket.
        int tickets = otrs.getTickets().size();
        HttpResponse<String> posted = Http.post(host, "/secure/CreateOtrsTicket.jspa", "admin", "key", "TEST-3",
                "context", TICKET_CONTEXT, "customer", "customer@example.com");
        assertEquals(302, posted.statusCode());
        assertEquals(tickets, otrs.getTickets().size());

        // With a group set, only its members may create: admin is refused and fred, apparently a
        // member of jira-developers, is let in.
        saveContext(TICKET_CONTEXT, "createOtrsTicketActionAcivated", "true",
                "createOtrsTicketActionAllowedGroups", "jira-developers");
        assertEquals(302, Http.get(host, form, "admin").statusCode());
        assertEquals(200, Http.get(host, form, "fred").statusCode());
    }

    @Test
    public void articleIsSentToTheTicketAndCommented() throws Exception {
        // Time units are switched on and made required, and the create action is needed for
        // createTicket below.
        saveContext(TICKET_CONTEXT, "otrsSubjectPrefix", "[Jira] ", "otrsCommentWithTimeUnit", "true",
                "otrsCommentWithTimeUnitRequired", "true", "createOtrsTicketActionAcivated", "true");
        String ticketId = (String) createTicket("TEST-2", "").get("TicketID");
        assertTrue(page("/secure/OTRSComment!default.jspa?key=TEST-2").contains("Time unit (required)"));
        // Each row gives the subject, the time unit and the error id expected: empty subject,
        // empty time unit although required, and the non-integer 1.5.
        String[][] refused = {{"", "10", "error-subject"}, {"Status", "", "error-timeUnit"},
                {"Status", "1.5", "error-timeUnit-invalid"}};
        for (String[] r : refused) {
            HttpResponse<String> answer = comment("TEST-2", "admin", r[0], "Done", r[1]);
            assertEquals(200, answer.statusCode());
            assertTrue(r[2], answer.body().contains("id=\"" + r[2] + "\""));
        }
        // An accepted article redirects to the issue and adds a Jira comment made of subject, a
        // dashed line and text.
        HttpResponse<String> sent = comment("TEST-2", "admin", "Status", "Done", "15");
        assertEquals(302, sent.statusCode());
        assertTrue(location(sent).endsWith("/jira/browse/TEST-2"));
        assertTrue(page("/browse/TEST-2").contains("Status\n-------------------\nDone"));

        // Saving without the time unit flags and prefix lets the next comment go through with an
        // empty time unit and an unprefixed subject.
        saveContext(TICKET_CONTEXT);
        assertEquals(302, comment("TEST-2", "admin", "Plain", "No prefix", "").statusCode());
        Map<String, Object> ticket = otrs.getTicket(ticketId);
        List<?> articles = (List<?>) ticket.get("Article");
        // Three articles: the one from ticket creation and the two accepted comments; the refused
        // attempts sent nothing.
        assertEquals(3, articles.size());
        Map<?, ?> article = (Map<?, ?>) articles.get(1);
        assertEquals("[Jira] Status", article.get("Subject"));
        assertEquals("Done", article.get("Body"));
        assertEquals("15", article.get("TimeUnit"));
        assertEquals("admin@example.com", article.get("From"));
        assertEquals("Plain", ((Map<?, ?>) articles.get(2)).get("Subject"));
        // AccountedTime adds up the time units sent, here only the 15 of the first comment.
        assertEquals(15, ((Number) ticket.get("AccountedTime")).intValue());

        List<String> bodies = new ArrayList<>();
        for (Comment c : host.getComponent(Comments.class)
                .getComments(host.getComponent(Issues.class).getIssueByCurrentKey("TEST-2"))) {
            bodies.add(c.getBody());
        }
        // Only the two accepted comments are stored on the issue, in the order they were sent.
        assertEquals(Arrays.asList("Status\n-------------------\nDone", "Plain\n-------------------\nNo prefix"), bodies);
    }

    /** Who may send an article: groups, else roles, else ADD_COMMENTS; and only on an issue with a ticket. */
    @Test
    public void articlePermissionFollowsGroupsRolesAndAddComments() throws Exception {
        saveContext(TICKET_CONTEXT, "createOtrsTicketActionAcivated", "true");
        String ticketId = (String) createTicket("SUP-1", "").get("TicketID");
        String form = "/secure/OTRSComment!default.jspa?key=SUP-1";
        // ADD_COMMENTS: on SUP the Users role is mary, fred has no role
        assertEquals(200, Http.get(host, form, "mary").statusCode());
        HttpResponse<String> denied = Http.get(host, form, "fred");
        assertEquals(302, denied.statusCode());
        assertTrue(location(denied).endsWith("/jira/browse/SUP-1"));
        assertEquals(302, comment("SUP-1", "fred", "Status", "Done", "").statusCode());

        // A group list takes precedence over ADD_COMMENTS: fred becomes allowed and mary, who has
        // ADD_COMMENTS, is refused.
        saveContext(TICKET_CONTEXT, "otrsCommentActionAllowedGroups", "jira-developers");
        assertEquals(200, Http.get(host, form, "fred").statusCode());
        assertEquals(302, Http.get(host, form, "mary").statusCode());

        // This save omits the groups, so role 10000 (the Users role holding mary on SUP) decides.
        saveContext(TICKET_CONTEXT, "otrsCommentActionAllowedRoles", "10000");
        assertEquals(200, Http.get(host, form, "mary").statusCode());
        assertEquals(302, Http.get(host, form, "fred").statusCode());
        // Only the creation article exists: the form requests and fred's refused POST sent no
        // article.
        assertEquals(1, ((List<?>) otrs.getTicket(ticketId).get("Article")).size());

        // an issue without a ticket has no context
        assertEquals(302, Http.get(host, "/secure/OTRSComment!default.jspa?key=TEST-3", "admin").statusCode());
    }

    @Test
    public void infoIsAnsweredAnonymously() throws Exception {
        // A null user sends the request anonymously.
        HttpResponse<String> info = Http.get(host, "/rest/otrs2jira/1.0/info", null);
        assertEquals(200, info.statusCode());
        assertEquals("1", info.body());
    }

    // ------------------------------------------------------------------ helpers

    private static String otrsUrl() {
        // Used both as the stored OTRS URL and in the expected link and page values.
        return "http://localhost:" + otrs.getPort();
    }

    /** Saves a context's settings: the required ones (pointing at the OTRS replacement) and {@code extra}. */
    private static void saveContext(String context, String... extra) throws Exception {
        // Login and password are read from the OTRS server so that its authentication accepts the
        // integration's requests.
        List<String> form = new ArrayList<>(Arrays.asList("context", context, "otrsUrl", otrsUrl(),
                "otrsUserLogin", otrs.getUserLogin(), "otrsPassword", otrs.getPassword(),
                "dynamicFieldWithJiraKey", "JiraKey"));
        // Extra pairs follow the required ones; a repeated key posts several values.
        form.addAll(Arrays.asList(extra));
        HttpResponse<String> saved = Http.post(host, ADMIN + "OTRSIntegrationConfig!save.jspa", "admin",
                form.toArray(new String[0]));
        // The body is the failure message, so the page's validation errors are shown when the save
        // is refused.
        assertEquals(saved.body(), 302, saved.statusCode());
        // A successful save redirects to the default page of the saved context.
        assertTrue(location(saved).endsWith(ADMIN + "OTRSIntegrationConfig!default.jspa?context=" + context));
    }

    /** Adds a mapping and answers its id (from the page's edit link). */
    private static String addMapping(String context, String jiraField, String otrsType, String otrsField)
            throws Exception {
        assertRedirectToConfig(Http.post(host, ADMIN + "AddOrEditMapping.jspa", "admin", "context", context,
                "confirm", "true", "jiraFieldName", jiraField, "otrsFieldType", otrsType, "otrsFieldName", otrsField));
        // Finds the row whose OTRS field cell is followed directly by its edit link; if two
        // mappings of the context share that name, the first is returned.
        Matcher m = Pattern.compile("<td>" + otrsField + "</td>\\s*<td>\\s*<a href=\"AddOrEditMapping.jspa\\?context="
                + context + "&amp;mappingId=(\\d+)\"").matcher(page(ADMIN + "OTRSIntegrationConfig.jspa?context=" + context));
        assertTrue(otrsField, m.find());
        return m.group(1);
    }

    /** Creates the OTRS ticket of an issue through the form (customer given) and answers it as OTRS holds it. */
    private static Map<String, Object> createTicket(String key, String queue) throws Exception {
        // The form expects the numeric issue id, not the key.
        String id = String.valueOf(host.getComponent(Issues.class).getIssueByCurrentKey(key).getId());
        HttpResponse<String> created = Http.post(host, "/secure/CreateOtrsTicket.jspa", "admin", "id", id,
                "context", TICKET_CONTEXT, "queue", queue, "customer", "customer@example.com");
        assertTrue(created.body(), created.body().contains("id=\"otrs-ticket-link\""));
        List<Map<String, Object>> tickets = otrs.getTickets();
        // The last entry is taken as the ticket just created, so the server must list tickets in
        // creation order.
        Map<String, Object> ticket = tickets.get(tickets.size() - 1);
        assertTrue(created.body().contains(">OTRS Ticket#" + ticket.get("TicketNumber") + " (" + ticket.get("TicketID")
                + ")</a>"));
        return ticket;
    }

    /**
     * Always posts with confirm=true; an empty timeUnit means no time unit was entered.
     */
    private static HttpResponse<String> comment(String key, String user, String subject, String text, String timeUnit)
            throws Exception {
        return Http.post(host, "/secure/OTRSComment.jspa", user, "key", key, "confirm", "true", "subject", subject,
                "comment", text, "timeUnit", timeUnit);
    }

    /**
     * Turns the ticket's DynamicField list of Name/Value maps into one map; a later entry with the
     * same name overwrites an earlier one.
     */
    private static Map<String, Object> dynamicFields(Map<String, Object> ticket) {
        Map<String, Object> fields = new HashMap<>();
        for (Object f : (List<?>) ticket.get("DynamicField")) {
            fields.put((String) ((Map<?, ?>) f).get("Name"), ((Map<?, ?>) f).get("Value"));
        }
        return fields;
    }

    /**
     * Fetches as admin and demands 200, with path and body in the failure message.
     */
    private static String page(String path) throws Exception {
        HttpResponse<String> r = Http.get(host, path, "admin");
        assertEquals(path + ": " + r.body(), 200, r.statusCode());
        return r.body();
    }

    private static void assertRedirectToConfig(HttpResponse<String> r) {
        assertEquals(r.body(), 302, r.statusCode());
        // Only the path prefix is checked, so a redirect to the config page of any context passes.
        assertTrue(location(r), location(r).contains(ADMIN + "OTRSIntegrationConfig.jspa?context="));
    }

    private static String location(HttpResponse<String> r) {
        // Answers an empty string when no Location header is present, so the callers' assertions
        // fail rather than throw.
        return r.headers().firstValue("Location").orElse("");
    }
}
