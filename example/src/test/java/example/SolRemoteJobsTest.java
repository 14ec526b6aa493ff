/*
 * Runs the plugin in one host per class together with a remote-system server component that the
 * host provides, and checks the flows that call out to it or back from it. start() creates a
 * single account through the admin servlet form, pointing at that server's port, and scrapes the
 * account's id from the accounts page; every test reuses it. Tests load objects into the remote
 * server and configure mappings, panel tabs, links and handlers through the sol-intern REST or the
 * servlet forms. They then trigger work and inspect the host's links, the plugin's DAOs or the
 * calls the remote server recorded. Work done by the scheduled jobs is awaited by polling in
 * waitFor. Tests that need a licence set the shared one and clear it in finally.
 */
package example;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.ao.SolEventTask;
import de.galmelin.jira.plugins.sol.ao.SolIssueLink;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventTaskDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolIssueLinkDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolLinkMappingDao;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.services.SolRemoteLinkService;
import de.galmelin.jira.plugins.sol.services.api.SolEventHandlerService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.issue.Comments;
import standin.issue.Links;
import standin.remote.RemoteSystemServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 005_sol's jobs that reach the remote system (standin.remote.RemoteSystemServer), through the host: the
 * Velocity helper {@code $system} of a mapping entry, the issue panel, object linking, and event handler
 * callbacks with their placeholders replaced.
 */
public class SolRemoteJobsTest {
    /**
     * The internal REST base; intern() and acceptingJson() append their paths to it.
     */
    private static final String INTERN = "/rest/cwx-sol-rest/1.0/sol-intern/";
    private static final String SERVLET = "/plugins/servlet/cwx-sol/";
    /**
     * Issue ids of TEST-1 and TEST-2 in the host's data, used wherever an API takes an id instead
     * of a key.
     */
    private static final long TEST_1 = 10000L;
    private static final long TEST_2 = 10001L;
    /**
     * Link type id used when looking up the internal link that the template creates by the name
     * 'Relates'.
     */
    private static final long RELATES = 10003L;

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final Outlook2JiraRestTest.TestLicenceManager LICENCES = new Outlook2JiraRestTest.TestLicenceManager();
    private static Main host;
    /**
     * The remote server's objects and recorded calls persist across tests, which is why calls()
     * filters by path and tests clear calls when they need to.
     */
    private static RemoteSystemServer remote;
    /**
     * Account id scraped once in start() and used by every test.
     */
    private static String account;

    @BeforeClass
    public static void start() throws Exception {
        host = new Main().port(0).home(home.getRoot()).override(PluginLicenseManager.class, LICENCES).start();
        remote = host.getComponent(RemoteSystemServer.class);
        // A 302 redirect is the servlet's answer to a saved form. The port comes from the remote
        // server, so the account's calls reach it.
        assertEquals(302, Http.post(host, SERVLET + "account/manage", "admin", "accountId", "", "systemUser", "admin",
                "description", "Remote jobs", "status", "ACTIVE", "hostname", "http://localhost",
                "port", String.valueOf(remote.getPort()), "contextPath", "", "username", "sol", "password", "sol",
                "gatewayUrl", "", "headerParams", "", "testPath", "/aob/test", "submit", "save").statusCode());
        // Takes the first data-account-id attribute on the accounts page; at this point only the
        // account just saved exists.
        Matcher m = Pattern.compile("data-account-id=\"([^\"]+)\"").matcher(Http.get(host, SERVLET + "accounts", "admin").body());
        assertTrue(m.find());
        account = m.group(1);
    }

    @AfterClass
    public static void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void velocityEntryLinksTheIssueInternallyAndToTheWeb() throws Exception {
        // Puts remote object /ticket/T-1 with the ISSUEKEY, LINKTO and URL attributes that the
        // mapping entries below read.
        remote.putObject(new JSONObject().put("key", "/ticket/T-1").put("type", "TICKET").put("title", "Ticket 1")
                .put("status", "ACTIVE").put("attributes", new JSONArray()
                        .put(new JSONObject().put("attribute", "ISSUEKEY").put("value", "TEST-1"))
                        .put(new JSONObject().put("attribute", "LINKTO").put("value", "TEST-2"))
                        .put(new JSONObject().put("attribute", "URL").put("value", "http://remote.example/T-1"))));
        // Creates an UPDATE_ISSUE mapping scheme and keeps its id for the entries and the event
        // mapping.
        int scheme = new JSONObject(intern("POST", "mapping", "{\"name\":\"Links\",\"operationType\":\"UPDATE_ISSUE\"}")
                .body()).getInt("id");
        // The IDENTIFY entry finds the issue to update from the remote ISSUEKEY attribute, here
        // TEST-1.
        intern("POST", "mapping-entry/" + scheme + "/entry",
                "{\"localId\":\"issueKey\",\"interfaceId\":\"ISSUEKEY\",\"mappingType\":\"IDENTIFY\"}");
        // $data holds the remote object's attributes. With LINKTO=TEST-2 the template makes a
        // 'Relates' link from TEST-1 to TEST-2 and a web link titled "Remote TEST-2" to the URL
        // attribute.
        String template = "$system.createInternalLink($system.issue.key, $data.LINKTO, 'Relates')"
                + "$system.createExternalLink(\"Remote $data.LINKTO\", $data.URL)";
        assertEquals(200, intern("POST", "mapping-entry/" + scheme + "/entry", new JSONObject().put("localId", "velocity_evaluation")
                .put("interfaceId", "LINKTO").put("mappingType", "VELOCITY").put("converter", template).toString()).statusCode());
        // The event mapping ties the event name link-event for this account to the scheme in async
        // mode, so the work runs in the operation job.
        assertEquals(200, intern("POST", "eventmapping", "{\"accountId\":\"" + account + "\",\"event\":\"link-event\","
                + "\"solOperationPattern\":\"UPDATE_ISSUE\",\"modus\":\"async\",\"solMappingId\":" + scheme + "}").statusCode());

        // The admin tools fake event fires link-event for object /ticket/T-1, which starts the
        // mapped operation.
        assertEquals(200, Http.post(host, SERVLET + "admintools", "admin", "submit", "fakeEvent", "accountId", account,
                "event", "link-event", "objectKey", "/ticket/T-1").statusCode());
        Links links = host.getComponent(Links.class);
        // the operation job runs every 10 s
        waitFor(() -> links.getIssueLink(TEST_1, TEST_2, RELATES) != null && !webLinks(links).isEmpty());
        // Only the first web link on TEST-1 is checked.
        RemoteIssueLink web = webLinks(links).get(0);
        assertEquals("Remote TEST-2", web.getTitle());
        assertEquals("http://remote.example/T-1", web.getUrl());
    }

    @Test
    public void issuePanelShowsTheRemoteDataOfItsTabs() throws Exception {
        // Puts remote object /change/CHG-1001 with a relation to /customer/C-1001.
        remote.putObject(new JSONObject().put("key", "/change/CHG-1001").put("type", "CHANGE").put("title", "Change 1001")
                .put("status", "ACTIVE").put("relations", new JSONArray().put(new JSONObject().put("key", "/customer/C-1001"))));
        // A tab for project TEST and issue type 1. Its path reads the issue's customfield_10005,
        // so TEST-1, whose field holds CHG-1001, resolves to /change/CHG-1001. extendedConfig is
        // JSON carried inside a JSON string, hence the escaped quotes.
        String tab = "{\"accountId\":\"" + account + "\",\"projectKey\":\"TEST\",\"issueTypeId\":\"1\",\"tabName\":\"Change\","
                + "\"path\":\"/change/$issue.field('customfield_10005')\",\"callType\":\"RELATION\",\"weight\":1,"
                + "\"extendedConfig\":\"{\\\"detail\\\":{\\\"display\\\":[{\\\"name\\\":\\\"NAME\\\"}]}}\"}";
        int tabId = new JSONObject(intern("POST", "paneltab", tab).body()).getInt("id");

        // TEST-1 gets one tab entry, whose url is "/aob/object/detail/relations" followed by the
        // resolved path.
        JSONArray config = new JSONArray(intern("GET", "panel/config/TEST-1", "").body());
        assertEquals(1, config.length());
        assertEquals("/change/CHG-1001", config.getJSONObject(0).getString("path"));
        assertEquals("/aob/object/detail/relations/change/CHG-1001", config.getJSONObject(0).getString("url"));
        // TEST-2 gets no tab entry.
        assertEquals(0, new JSONArray(intern("GET", "panel/config/TEST-2", "").body()).length());

        // The call URL is absolute and points at the remote server's port.
        JSONObject data = new JSONObject(intern("POST", "panel/data", "{\"tabId\":" + tabId + ",\"method\":\"POST\","
                + "\"callUrl\":\"http://localhost:" + remote.getPort() + "/aob/object/detail/relations/change/CHG-1001\"}").body());
        // The relations come back under result.detailrelations, and the first one is the related
        // object key set on the remote object.
        assertEquals("/customer/C-1001", data.getJSONObject("result").getJSONObject("detailrelations")
                .getJSONArray("relations").getJSONObject(0).getString("relatedobjectkey"));
        // detailDisplayOrder lists the names from extendedConfig's detail.display, here only NAME.
        assertEquals("[\"NAME\"]", data.getJSONArray("detailDisplayOrder").toString());

        // An empty search asks for the dialog's proposals; the first relation's title comes from
        // the remote server's data.
        JSONObject proposals = new JSONObject(intern("POST", "panel/dialog/data", "{\"tabId\":" + tabId
                + ",\"issueKey\":\"TEST-1\",\"search\":\"\"}").body());
        assertEquals("Acme Corporation", proposals.getJSONObject("result").getJSONObject("detailrelations")
                .getJSONArray("relations").getJSONObject(0).getString("relatedobjecttitle"));

        // The collection sent from the dialog: one source and a list of target keys.
        String collection = "{\"source\":\"/change/CHG-1001\",\"targets\":[\"/incident/INC-3001\"]}";
        JSONObject sent = new JSONObject(intern("PUT", "panel/dialog/data/" + tabId, collection).body());
        assertTrue(sent.getJSONObject("result").getBoolean("success"));
        List<Object> kept = remote.getCollections();
        // The remote server keeps every collection it receives; the latest one must equal the JSON
        // that was sent.
        assertEquals(new JSONObject(collection).toString(), kept.get(kept.size() - 1).toString());

        // a tab whose account is gone gets no data
        int gone = new JSONObject(intern("POST", "paneltab", tab.replace(account, "gone").replace("\"TEST\"", "\"SUP\""))
                .body()).getInt("id");
        HttpResponse<String> none = intern("POST", "panel/data", "{\"tabId\":" + gone + ",\"method\":\"POST\","
                + "\"callUrl\":\"/aob/object/detail/relations/change/CHG-1001\"}");
        // A tab whose account no longer exists still answers 200, with a null result rather than
        // an error.
        assertEquals(200, none.statusCode());
        assertTrue(new JSONObject(none.body()).isNull("result"));
    }

    /** The host's issue view: the issue, and the panel that the panel REST fills, with its script linked in. */
    @Test
    public void issuePageShowsTheIssueAndThePanel() throws Exception {
        // The page is requested as fred, a non-admin user.
        String page = Http.get(host, "/browse/TEST-1", "fred").body();
        assertTrue(page.contains("<td id=\"status\">Open</td>"));
        assertTrue(page.contains("<td id=\"customfield_10005\">CHG-1001</td>"));
        assertTrue(page.contains("I can reproduce this."));
        assertTrue(page.contains("<div id=\"cwx-sol-panel\" data-issue-key=\"TEST-1\">"));
        assertTrue(page.contains("/download/resources/de.galmelin.jira.plugins.scheduled-operations-layer:"
                + "sol-issue-panel-resources/sol-issue-panel.js\""));
        // An unknown issue key answers 404.
        assertEquals(404, Http.get(host, "/browse/NOPE-1", "fred").statusCode());
        // With no user, the page redirects with 302 instead of showing the issue.
        assertEquals(302, Http.get(host, "/browse/TEST-1", null).statusCode());
    }

    @Test
    public void issuesAreLinkedToRemoteObjects() throws Exception {
        // Object types come back in this order, so the comparison of the JSON text checks both the
        // members and their order.
        JSONArray types = new JSONObject(intern("GET", "linking/dialog/types?accountId=" + account, "").body()).getJSONArray("list");
        assertEquals("[\"CUSTOMER\",\"CONTRACT\",\"INCIDENT\"]", identities(types));
        // A search limited to type CUSTOMER for "acme" finds only C-1001.
        JSONArray found = new JSONObject(intern("GET", "linking/dialog/search?accountId=" + account
                + "&objectTypeKey=CUSTOMER&searchString=acme", "").body()).getJSONArray("list");
        assertEquals("[\"C-1001\"]", identities(found));
        // Without a type, the search for "globex" spans all types and matches both C-1002 and
        // V-2002.
        found = new JSONObject(intern("GET", "linking/dialog/search?accountId=" + account + "&searchString=globex", "")
                .body()).getJSONArray("list");
        assertEquals("[\"C-1002\",\"V-2002\"]", identities(found));

        SolIssueLinkDao dao = host.getComponent(SolIssueLinkDao.class);
        String link = "{\"linkedObject\":\"/customer/C-1002\",\"accountId\":\"" + account + "\"}";
        assertEquals(200, intern("PUT", "linking/issue/TEST-1", link).statusCode());
        // Linking the same object to TEST-2 still answers 200, but the existing link on TEST-1 is
        // kept and no second one is stored.
        assertEquals(200, intern("PUT", "linking/issue/TEST-2", link).statusCode()); // already linked: kept as it is
        SolIssueLink[] stored = dao.findByObjectKey("/customer/C-1002");
        assertEquals(1, stored.length);
        assertEquals(Long.valueOf(TEST_1), stored[0].getIssueId());
        assertEquals(account, stored[0].getAccountId());

        // A DELETE with the same body removes the stored link.
        assertEquals(200, intern("DELETE", "linking/issue/TEST-1", link).statusCode());
        assertEquals(0, dao.findByObjectKey("/customer/C-1002").length);

        // accounts offered in a project's linking dialog: its link mappings (none can be made but by code)
        host.getComponent(SolLinkMappingDao.class).create(account, "TEST", false);
        // The answer is keyed by account id, and the value under this account's id is the id
        // itself.
        assertEquals(account, new JSONObject(acceptingJson("linking/dialog/accounts?projectKey=TEST")).getString(account));
        // A project with no link mapping gets an empty object.
        assertEquals("{}", acceptingJson("linking/dialog/accounts?projectKey=SUP"));
    }

    @Test
    public void eventHandlersCallTheRemoteSystemBack() throws Exception {
        // Without a licence the listener stops before queuing anything, so one is set for this
        // test.
        LICENCES.licence = new Outlook2JiraRestTest.TestLicence(null, false);
        try {
            // Registers a handler through the servlet form for project TEST, any issue type,
            // ISSUEUPDATED and event "2": an async POST callback to /callback/$issueKey$ whose
            // body uses $username$ and $changedFieldsArray$.
            assertEquals(302, Http.post(host, SERVLET + "registry/manage", "admin", "accountId", account, "project", "TEST",
                    "issueType", "*", "eventPattern", "ISSUEUPDATED", "event", "2", "activity", "CALLBACK",
                    "reference", "updates", "modus", "async", "path", "/callback/$issueKey$", "method", "POST",
                    "body", "{\"by\": \"$username$\", \"changes\": \"$changedFieldsArray$\"}").statusCode());
            // Clears the remote server's recorded calls so that calls from earlier tests cannot
            // match.
            remote.clearCalls();
            IssueService issues = host.getComponent(IssueService.class);
            ApplicationUser fred = host.getComponent(UserManager.class).getUserByName("fred");
            IssueInputParameters summary = issues.newIssueInputParameters().setSummary("Login fails for some users");
            // fred's summary change on TEST-1 fires the update event that the handler matches.
            assertTrue(issues.update(fred, issues.validateUpdate(fred, TEST_1, summary)).isValid());

            // queued by the issue listener; the event job runs every 10 s and deletes the task once called back
            SolEventTaskDao tasks = host.getComponent(SolEventTaskDao.class);
            // Waits until the callback has arrived and the event task is gone.
            waitFor(() -> !calls("/callback/TEST-1").isEmpty() && count(tasks) == 0);
            Map<String, Object> call = calls("/callback/TEST-1").get(0);
            assertEquals("POST", call.get("method"));
            // The quoted "$changedFieldsArray$" placeholder is replaced together with its quotes
            // by a JSON array of field, oldValue and newValue. similar() compares the bodies
            // regardless of key order.
            assertTrue(new JSONObject("{\"by\": \"fred\", \"changes\": [{\"field\": \"summary\", \"oldValue\":"
                    + " \"Login fails for users with umlauts\", \"newValue\": \"Login fails for some users\"}]}")
                    .similar(new JSONObject((Map<?, ?>) call.get("body"))));

            // the exported service in sync mode calls back at once
            Issue issue = host.getComponent(IssueManager.class).getIssueByCurrentKey("TEST-2");
            ApplicationUser admin = host.getComponent(UserManager.class).getUserByName("admin");
            Comment comment = host.getComponent(Comments.class).create(issue, admin, "Done.", false);
            // $worklogId$ is included even though the event carries no worklog.
            String template = new JSONObject().put("path", "/sync/$issueKey$").put("method", "PUT").put("body",
                    "$accountId$|$eventType$|$eventname$|$commentId$|$worklogId$|$userKey$|$username$|$userDisplayName$")
                    .toString();
            // Event type 6 with the comment, sent in sync mode, which reaches the remote server
            // before sendEvent returns.
            host.getComponent(SolEventHandlerService.class).sendEvent(account, template,
                    new IssueEvent(issue, admin, comment, null, null, null, 6L), "sync");
            Map<String, Object> sync = calls("/sync/TEST-2").get(0);
            assertEquals("PUT", sync.get("method"));
            // Expected body: the account id, "Issue Commented" twice, the comment id, an empty
            // worklog id, then admin, admin and Administrator for the user placeholders.
            assertEquals(account + "|Issue Commented|Issue Commented|" + comment.getId() + "||admin|admin|Administrator",
                    sync.get("body"));
            // an event without a user (an anonymous action) leaves the user placeholders empty
            host.getComponent(SolEventHandlerService.class).sendEvent(account, new JSONObject()
                    .put("path", "/anonymous/$issueKey$/$userKey$$username$$userDisplayName$").put("method", "DELETE")
                    .toString(), new IssueEvent(issue, null, comment, null, null, null, 6L), "sync");
            // With no user, the three user placeholders become empty, so the path ends in
            // /anonymous/TEST-2/.
            assertEquals("DELETE", calls("/anonymous/TEST-2/").get(0).get("method"));
            // Neither sync call left a task behind.
            assertEquals(0, count(tasks));
        } finally {
            LICENCES.licence = null;
        }
    }

    /** A sync callback whose task throws is stored as an event task, as one whose call fails is. */
    @Test
    public void throwingSyncCallbacksAreQueued() throws Exception {
        LICENCES.licence = new Outlook2JiraRestTest.TestLicence(null, false);
        SolEventTaskDao tasks = host.getComponent(SolEventTaskDao.class);
        SolEventHandlerDao handlers = host.getComponent(SolEventHandlerDao.class);
        // data that is no JSON object, as a configuration import may bring it
        SolEventHandler handler = handlers.createOrUpdate(account, "TEST", "*", SolEventPattern.COMMENTCREATED, "6",
                SolActivityPattern.CALLBACK, "broken", "sync", "no json");
        try {
            Issue issue = host.getComponent(IssueManager.class).getIssueByCurrentKey("TEST-2");
            ApplicationUser admin = host.getComponent(UserManager.class).getUserByName("admin");
            // The comment fires the listener; the handler's data cannot be parsed, so its task is
            // stored under the handler's id.
            host.getComponent(Comments.class).create(issue, admin, "Queued.", true);
            // Called directly with no stored handler behind it, the failing task is stored with
            // handler id -1.
            host.getComponent(SolEventHandlerService.class).sendEvent(account, "no json",
                    new IssueEvent(issue, admin, null, null, null, null, 2L), "sync");
            // A set, so that repeated ids collapse and only the distinct handler ids are compared.
            Set<Integer> queued = new HashSet<>();
            for (SolEventTask task : tasks.getAll()) {
                queued.add(task.getHandlerId());
            }
            // Exactly two handler ids were queued: the handler's own and -1.
            assertEquals(new HashSet<>(Arrays.asList(handler.getID(), -1)), queued);
        } finally {
            LICENCES.licence = null;
            handlers.delete(handler);
            for (SolEventTask task : tasks.getAll()) {
                tasks.delete(task);
            }
        }
    }

    /** An account's header rows: a value keeps its colons, and a blank line of the form's text is skipped. */
    @Test
    public void accountHeaderRowsAreSentWhole() throws Exception {
        // Header rows separated by CRLF with an empty line between them: "X-Time: 12:30", then a
        // blank line, then "X-Note: a".
        assertEquals(302, Http.post(host, SERVLET + "account/manage", "admin", "accountId", "", "systemUser", "admin",
                "description", "Headers", "status", "ACTIVE", "hostname", "http://localhost",
                "port", String.valueOf(remote.getPort()), "contextPath", "", "username", "sol", "password", "sol",
                "gatewayUrl", "", "headerParams", "X-Time: 12:30\r\n\r\nX-Note: a", "testPath", "/aob/test",
                "submit", "save").statusCode());
        Matcher m = Pattern.compile("data-account-id=\"([^\"]+)\"").matcher(Http.get(host, SERVLET + "accounts", "admin").body());
        // Starts from the shared account's id so that the loop below skips it and stops at the
        // first other id, the account just saved.
        String headers = account;
        while (headers.equals(account) && m.find()) {
            headers = m.group(1);
        }
        // The connection test calls the remote server's test path, and the server echoes the
        // headers it received, with lower-case names, under result.responseBody.received.
        JSONObject received = new JSONObject(Http.get(host, "/rest/cwx-sol-rest/1.0/sol/test/connection/" + headers, "admin")
                .body()).getJSONObject("result").getJSONObject("responseBody").getJSONObject("received");
        // The value is split only at the first colon, so "12:30" stays whole.
        assertEquals("12:30", received.getJSONObject("headers").getString("x-time"));
        // The blank line produced no header, and the next row still arrived.
        assertEquals("a", received.getJSONObject("headers").getString("x-note"));
    }

    /** A web link that cannot be made (here: no URL) is reported to the caller. */
    @Test
    public void webLinkThatIsNotMadeIsReported() throws Exception {
        SolRemoteLinkService service = host.getPlugins().getPlugin("de.galmelin.jira.plugins.scheduled-operations-layer")
                .getContext().getBean(SolRemoteLinkService.class);
        Issue issue = host.getComponent(IssueManager.class).getIssueByCurrentKey("TEST-2");
        ApplicationUser fred = host.getComponent(UserManager.class).getUserByName("fred");
        // An empty URL returns false; the same call with an address returns true.
        assertFalse(service.createWebLink(fred, issue, "No address", ""));
        assertTrue(service.createWebLink(fred, issue, "Address", "http://remote.example/A"));
    }

    /**
     * Reads the remote (web) links of TEST-1, passing null as the user.
     */
    private static List<RemoteIssueLink> webLinks(Links links) {
        Issue issue = host.getComponent(IssueManager.class).getIssueObject(TEST_1);
        return links.getRemoteIssueLinksForIssue(null, issue).getRemoteIssueLinks();
    }

    /**
     * Keeps only the recorded calls whose path matches exactly, in the order they were recorded.
     */
    private static List<Map<String, Object>> calls(String path) {
        List<Map<String, Object>> calls = remote.getCalls();
        calls.removeIf(c -> !path.equals(c.get("path")));
        return calls;
    }

    /**
     * Wraps the checked exception of getAll so that the count can be used inside a BooleanSupplier
     * lambda.
     */
    private static int count(SolEventTaskDao tasks) {
        try {
            return tasks.getAll().length;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Collects each entry's identity in list order into a JSON array string, e.g. ["C-1001"].
     */
    private static String identities(JSONArray list) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            ids.put(list.getJSONObject(i).getString("identity"));
        }
        return ids.toString();
    }

    /** Polls for at most 15 s (the scheduled jobs run every 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15 s bound is longer than one 10 s job period.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("not done within 15 s", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /** A sol-intern GET as admin accepting JSON, as the linking page's script sends it (the resource names no type). */
    private static String acceptingJson(String path) throws Exception {
        // Sends only an Accept header and no Content-Type, since this is a GET without a body.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + INTERN + path))
                .header("Accept", "application/json").header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    /** A sol-intern REST call as admin with a JSON body, as the pages' scripts make it. */
    private static HttpResponse<String> intern(String method, String path, String json) throws Exception {
        // Sent as admin with a JSON content type; GET callers pass an empty body.
        return Http.send(host, method, INTERN + path, "admin", "application/json", json);
    }
}
