package example;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 001_otrs's upgrade tasks at the first start of a home holding an earlier version's
 * {@code conf/otrsintegration.properties} (test data): V2 reads it into the single configuration, V3 adds the
 * Summary-to-Title mapping, V4 makes it the context of the ticket id field ("OTRS Ticket ID").
 */
public class OtrsUpgradeTest {
    private static final String CONTEXT = "customfield_10001";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static Main host;

    @BeforeClass
    public static void start() throws Exception {
        File conf = home.newFolder("conf");
        try (InputStream in = OtrsUpgradeTest.class.getResourceAsStream("/otrs/otrsintegration.properties")) {
            Files.copy(in, new File(conf, "otrsintegration.properties").toPath());
        }
        host = new Main().port(0).home(home.getRoot()).start();
    }

    @AfterClass
    public static void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void propertiesFileBecomesAContext() throws Exception {
        HttpResponse<String> r = Http.get(host, "/secure/admin/OTRSIntegrationConfig!default.jspa", "admin");
        assertEquals(200, r.statusCode());
        String page = r.body();
        assertTrue(page.contains("<h2>Context: OTRS Ticket ID (" + CONTEXT + ")</h2>"));
        String[][] settings = {{"otrsUrl", "http://localhost:2992"}, {"otrsUrlForLink", "https://otrs.example.com/otrs"},
                {"otrsRestWebService", "JiraConnector"}, {"otrsUserLogin", "agent"}, {"otrsPassword", "********"},
                {"dynamicFieldWithJiraKey", "JiraKey"}, {"customFieldWithOtrsQueue", "OTRS Queue (10002)"},
                {"customFieldWithOtrsCustomer", "OTRS Customer (10003)"}, {"otrsSubjectPrefix", "[Jira] "},
                {"jiraProjectFilter", "Test Project (TEST)"}, {"jiraSpecialUsers", "Fred Developer"},
                {"commentEvents", "Issue Commented, Issue Resolved"}, {"mappingEvents", "Issue Resolved"},
                {"createOtrsTicketActionAcivated", "true"}, {"otrsCommentWithTimeUnit", "true"},
                {"otrsCommentWithTimeUnitRequired", "false"}};
        for (String[] s : settings) {
            assertTrue(s[0], page.contains("<td id=\"" + s[0] + "\">" + s[1] + "</td>"));
        }

        // mapping lines: custom fields by name or id, std_ ticket fields in any case, the list naming the type;
        // a line without prefix, without second part or with an unknown field is left out; V3 adds the Title
        String[][] mappings = {{"customfield_10008", "Dynamic field", "JiraSeverity"},
                {"customfield_10005", "Dynamic field", "Change"}, {"priority", "Ticket field", "Type"},
                {"customfield_10004", "Dynamic field \\(date\\)", "GoLive"},
                {"duedate", "Dynamic field \\(date and time\\)", "Due"}, {"summary", "Ticket field", "Title"}};
        for (String[] m : mappings) {
            assertTrue(m[2], Pattern.compile("\\(" + m[0] + "\\)</td>\\s*<td>" + m[1] + "</td>\\s*<td>" + m[2] + "</td>")
                    .matcher(page).find());
        }
        assertEquals(mappings.length, page.split("AddOrEditMapping.jspa\\?context=" + CONTEXT + "&amp;mappingId=").length - 1);
        assertFalse(page.contains("<td>Summary</td>"));

        String[][] defaults = {{"Article field", "From", "jira@example.com"}, {"Ticket field", "Queue", "Raw"},
                {"Ticket field", "State", "new"}, {"Ticket field", "PriorityID", "3"}};
        for (String[] d : defaults) {
            assertTrue(d[1], Pattern.compile("<td>" + d[0] + "</td>\\s*<td>" + d[1] + "</td>\\s*<td>" + d[2] + "</td>")
                    .matcher(page).find());
        }
        assertEquals(defaults.length, page.split("defaultFieldValueId=").length - 1);
    }
}
