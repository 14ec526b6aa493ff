/*
 * Drives the plugin's admin servlets and its internal REST calls over HTTP against one host that
 * is started once for the whole class. It checks each page's rendered data and its linked script,
 * the redirect after a save or cancel, and the sign-in redirect for non-admin and anonymous users.
 * It also covers validation errors, paging in the transaction log and the configuration export.
 * Helpers build form parameters as flat name/value arrays, post them as admin and then read the
 * listing page back. All tests share the host and its stored data, so each test creates records
 * with its own descriptions and searches for those.
 */
package example;

import com.atlassian.jira.issue.IssueManager;
import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.scheduler.impl.SolOperationTaskJobRunner;
import de.galmelin.jira.plugins.sol.services.SolEntityService;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import standin.remote.RemoteSystemServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * 005_sol's admin screens through the host (shipped data file): each servlet's page with the data its servlet
 * puts in, the scripts of its web-resource context linked in, and the servlets' own branches (non-admin sent to
 * sign in, cancel, validation errors, unknown ids, paging URL).
 */
public class SolAdminScreensTest {
    /**
     * Base path of the admin servlets; page(), assertRedirect() and the form posts append a
     * servlet path to it.
     */
    private static final String SERVLET = "/plugins/servlet/cwx-sol/";
    /**
     * Prefix of the internal REST that the pages' scripts call; intern() appends the resource
     * path.
     */
    private static final String INTERN = "/rest/cwx-sol-rest/1.0/sol-intern/";
    /**
     * Prefix of web-resource download URLs: each page must link its own context's script under it,
     * e.g. RESOURCES + "sol-accounts-resources/sol-accounts.js".
     */
    private static final String RESOURCES = "/jira/download/resources/de.galmelin.jira.plugins.scheduled-operations-layer:";

    /**
     * A new folder for each class run serves as the host's home, so the class starts from an empty
     * home, and the rule removes the folder afterwards.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Shared by every test and helper; assigned once in start() and stopped in stop().
     */
    private static Main host;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for any free port, so every URL is built from getBaseUrl() rather than from
        // a fixed port.
        host = new Main().port(0).home(home.getRoot()).start();
    }

    @AfterClass
    public static void stop() {
        // If start() threw before assigning host, there is nothing to stop.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void accountsAreListedCreatedAndEdited() throws Exception {
        // createAccount posts the form with an empty id and reads the generated id back from the
        // listing.
        String id = createAccount("First remote");
        String list = page("accounts");
        assertTrue(list.contains("<td>First remote</td>"));
        assertTrue(list.contains(RESOURCES + "sol-accounts-resources/sol-accounts.js"));

        // The edit form shows the id in its heading and the stored description as the input's
        // value.
        String form = page("account/manage?accountId=" + id);
        assertTrue(form.contains("Edit account " + id));
        assertTrue(form.contains("value=\"First remote\""));
        assertTrue(form.contains(RESOURCES + "sol-account-management-resources/sol-account-management.js"));

        // Posting with the existing id updates that account in place, so its row keeps the same
        // data-account-id and the old description is gone.
        assertRedirect(Http.post(host, SERVLET + "account/manage", "admin", accountForm(id, "Renamed remote")), "accounts");
        list = page("accounts");
        assertTrue(list.contains("data-account-id=\"" + id + "\""));
        assertTrue(list.contains("<td>Renamed remote</td>"));
        assertFalse(list.contains("First remote"));

        // The last array element is the submit value; swapping "save" for "cancel" must redirect
        // without storing anything, even though the form is otherwise valid.
        String[] cancelled = accountForm("", "Cancelled remote");
        cancelled[cancelled.length - 1] = "cancel";
        assertRedirect(Http.post(host, SERVLET + "account/manage", "admin", cancelled), "accounts");
        assertFalse(page("accounts").contains("Cancelled remote"));
    }

    @Test
    public void aNonAdminIsSentToSignIn() throws Exception {
        // Every admin servlet path, including paths with query strings, is tried once as a
        // non-admin user and once anonymously (null user).
        for (String path : new String[] {"accounts", "account/manage", "registry", "registry/manage", "mapping/manage",
                "mapping/entries?mappingId=1", "mapping/unifiedids?mappingId=1", "mapping/values?mappingEntryId=1",
                "eventmappings", "paneltabs", "transactionlog", "admintools"}) {
            for (String user : new String[] {"fred", null}) {
                HttpResponse<String> r = Http.get(host, SERVLET + path, user);
                assertEquals(path, 302, r.statusCode());
                // The redirect carries the full requested URL, query included and URL-encoded in
                // UTF-8, as os_destination.
                assertTrue(path, location(r).startsWith(host.getBaseUrl() + "/login.jsp?os_destination="
                        + URLEncoder.encode(host.getBaseUrl() + SERVLET + path, StandardCharsets.UTF_8)));
            }
        }
        // The login URL from the redirect is replayed relative to the base URL: the non-admin gets
        // 401 there, while admin is sent on to the os_destination page.
        String login = location(Http.get(host, SERVLET + "accounts", "fred"));
        String loginPath = login.substring(host.getBaseUrl().length());
        assertEquals(401, Http.get(host, loginPath, "fred").statusCode());
        assertEquals(host.getBaseUrl() + SERVLET + "accounts", location(Http.get(host, loginPath, "admin")));
        // The configuration download also redirects an anonymous request instead of answering with
        // the file.
        assertEquals(302, Http.get(host, SERVLET + "configuration/download", null).statusCode());
    }

    @Test
    public void eventHandlersAreRegisteredEditedAndValidated() throws Exception {
        String account = createAccount("Handler account");
        // A wildcard handler: "*" for project, issue type and event makes handlerForm send
        // eventPattern ALL.
        assertRedirect(Http.post(host, SERVLET + "registry/manage", "admin", handlerForm(account, "*", "*", "*",
                "ref-all", "{\"key\": \"$issueKey$\"}")), "registry");
        // A second handler for project TEST, issue type 1 and event 1; handlerForm sends it as
        // eventPattern ISSUECREATED.
        assertRedirect(Http.post(host, SERVLET + "registry/manage", "admin", handlerForm(account, "TEST", "1", "1",
                "ref-ids", "{}")), "registry");
        String list = page("registry");
        assertTrue(list.contains(RESOURCES + "sol-registry-resources/sol-registry.js"));
        // The list shows each "*" as ALL; the pattern allows whitespace between cells, so only the
        // order and content of the cells are fixed.
        assertTrue(Pattern.compile("<td>" + account + "</td>\\s*<td>ALL</td>\\s*<td>ALL</td>\\s*<td>ALL</td>"
                + "\\s*<td>ALL</td>\\s*<td>CALLBACK</td>\\s*<td>ref-all</td>").matcher(list).find());
        // Ids are shown by name: issue type 1 as Bug and event 1 as Issue Created, next to the
        // ISSUECREATED pattern.
        assertTrue(Pattern.compile("<td>TEST</td>\\s*<td>Bug</td>\\s*<td>ISSUECREATED</td>\\s*<td>Issue Created</td>")
                .matcher(list).find());

        // Whichever handler's Edit link comes first opens the form; both share the /callback/ref
        // path and the registry management script.
        Matcher edit = Pattern.compile("registryId=(\\d+)\">Edit</a>").matcher(list);
        assertTrue(edit.find());
        String form = page("registry/manage?registryId=" + edit.group(1));
        assertTrue(form.contains("/callback/ref"));
        assertTrue(form.contains(RESOURCES + "sol-registry-management-resources/sol-registry-management.js"));
        // account and reference name the handler: posting them again edits it
        assertRedirect(Http.post(host, SERVLET + "registry/manage", "admin", handlerForm(account, "TEST", "1", "1",
                "ref-ids", "{\"edited\": 1}")), "registry");
        // Exactly one ref-ids row may remain, and it carries the edited body.
        list = page("registry");
        assertEquals(1, count(list, "<td>ref-ids</td>"));
        assertTrue(list.contains("edited"));

        // The body "[1]" is reported as Invalid Json.
        String[] invalid = handlerForm(account, "*", "*", "*", "ref-invalid", "[1]");
        // Index 16 holds the name "path" in handlerForm's array, since names sit at even indexes,
        // so renaming it drops the parameter and keeps its value.
        invalid[16] = "notPath"; // the path parameter left out
        HttpResponse<String> r = Http.post(host, SERVLET + "registry/manage", "admin", invalid);
        // A failed validation re-renders the form with 200 instead of redirecting, ties each error
        // to its field through data-error-for, and stores nothing.
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("data-error-for=\"body\">Invalid Json"));
        assertTrue(r.body().contains("data-error-for=\"path\">Value must be provided."));
        assertTrue(r.body().contains(RESOURCES + "sol-registry-management-resources/sol-registry-management.js"));
        assertFalse(page("registry").contains("ref-invalid"));
    }

    @Test
    public void operationSchemesListTheirEntriesAndValueMappings() throws Exception {
        // The scheme is created through the internal REST as the page's script does, and the id
        // from the answer goes into the page URLs.
        int scheme = new JSONObject(intern("POST", "mapping",
                "{\"name\":\"Scheme X\",\"description\":\"tickets\",\"operationType\":\"CREATE_ISSUE\"}").body()).getInt("id");
        String list = page("mapping/manage");
        assertTrue(list.contains("<tr data-mapping-id=\"" + scheme + "\">"));
        assertTrue(list.contains("<td>Scheme X</td>"));
        assertTrue(list.contains(RESOURCES + "sol-mappings-resources/sol-mappings.js"));

        String entries = page("mapping/entries?mappingId=" + scheme);
        assertTrue(entries.contains("Mapping entries of Scheme X (id:" + scheme + ")"));
        // The entries page offers local fields as select options, summary among them.
        assertTrue(entries.contains("<option value=\"summary\">"));
        assertTrue(entries.contains(RESOURCES + "sol-mapping-entries-resources/sol-mapping-entries.js"));
        // The unified-id page lists the field labelled Remote Object Key together with its custom
        // field id.
        assertTrue(page("mapping/unifiedids?mappingId=" + scheme).contains("Remote Object Key (id:customfield_10000)"));

        int entry = new JSONObject(intern("POST", "mapping-entry/" + scheme + "/entry",
                "{\"localId\":\"summary\",\"interfaceId\":\"TITLE\",\"mappingType\":\"MAPPED\"}").body()).getInt("id");
        String values = page("mapping/values?mappingEntryId=" + entry);
        // The value page's heading names the scheme and the entry; its arrow arrives HTML-escaped
        // as --&gt;.
        assertTrue(values.contains("Operation scheme: Scheme X (id:" + scheme + "), entry " + entry
                + ": TITLE --&gt; summary (MAPPED)"));
        assertTrue(values.contains(RESOURCES + "sol-value-mapping-resources/sol-value-mapping.js"));

        // Copying is a GET that adds a scheme named "Copy of " plus the original name; deleting
        // then removes only the original row.
        assertEquals(200, intern("GET", "mapping/copy/" + scheme, "").statusCode());
        assertTrue(page("mapping/manage").contains("<td>Copy of Scheme X</td>"));
        assertEquals(200, intern("DELETE", "mapping/" + scheme, "").statusCode());
        assertFalse(page("mapping/manage").contains("<tr data-mapping-id=\"" + scheme + "\">"));

        // An unknown scheme id, a missing mappingId and a non-numeric entry id each send admin
        // back to the scheme list instead of failing.
        for (String unknown : new String[] {"mapping/entries?mappingId=9999", "mapping/unifiedids", "mapping/values?mappingEntryId=x"}) {
            assertEquals(host.getBaseUrl() + SERVLET + "mapping/manage", location(Http.get(host, SERVLET + unknown, "admin")));
        }
    }

    @Test
    public void eventMappingsAndPanelTabsAreKeptAsTheirPagesSendThem() throws Exception {
        assertTrue(page("eventmappings").contains(RESOURCES + "sol-event-mapping-resources/sol-event-mapping.js"));
        int scheme = new JSONObject(intern("POST", "mapping",
                "{\"name\":\"Event scheme\",\"operationType\":\"CREATE_ISSUE\"}").body()).getInt("id");
        // Template whose %s takes the event name; the scheme id is inserted as a JSON number.
        String form = "{\"accountId\":\"ACC-1\",\"event\":\"%s\",\"solOperationPattern\":\"CREATE_ISSUE\","
                + "\"modus\":\"async\",\"solMappingId\":" + scheme + "}";
        int mapping = new JSONObject(intern("POST", "eventmapping", String.format(form, "ticket-created")).body()).getInt("id");
        assertTrue(intern("GET", "eventmappings", "").body().contains("\"event\":\"ticket-created\""));
        // An empty event name is refused with 400, and the error is keyed by event.
        HttpResponse<String> invalid = intern("POST", "eventmapping", String.format(form, ""));
        assertEquals(400, invalid.statusCode());
        assertTrue(invalid.body().contains("\"event\""));
        // the page's edit: the operation as operationPattern, the scheme id as text
        int other = new JSONObject(intern("POST", "mapping",
                "{\"name\":\"Other scheme\",\"operationType\":\"CREATE_ISSUE\"}").body()).getInt("id");
        // A second mapping, whose response is not checked; it must survive the edit and the delete
        // of the first one.
        intern("POST", "eventmapping", String.format(form, "ticket-kept"));
        // The edit names the field operationPattern rather than solOperationPattern and sends the
        // scheme id as a string; the read-back must show the new values.
        assertEquals(200, intern("PUT", "eventmapping/" + mapping, "{\"accountId\":\"ACC-1\",\"event\":\"ticket-changed\","
                + "\"operationPattern\":\"TRANSITION\",\"solMappingId\":\"" + other + "\"}").statusCode());
        JSONObject changed = new JSONObject(intern("GET", "eventmapping/" + mapping, "").body());
        assertEquals("ticket-changed", changed.getString("event"));
        assertEquals("TRANSITION", changed.getString("operationPattern"));
        assertEquals(other, changed.getInt("solMappingId"));
        String list = intern("GET", "eventmappings", "").body();
        // After the edit the old event name is gone from the list, while the untouched mapping
        // remains.
        assertTrue(list.contains("\"event\":\"ticket-kept\"") && !list.contains("ticket-created"));
        assertEquals(200, intern("DELETE", "eventmapping/" + mapping, "").statusCode());
        assertFalse(intern("GET", "eventmappings", "").body().contains("ticket-changed"));

        // The panel tabs page takes its account from the query string.
        String tabs = page("paneltabs?accountId=ACC-1");
        assertTrue(tabs.contains("Panel tabs of account ACC-1"));
        assertTrue(tabs.contains(RESOURCES + "sol-panel-tabs-resources/sol-panel-tabs.js"));
        // The first %s is the tab name and the second is the raw weight JSON, so weight can be
        // sent as the number 1 or the string "2".
        String tab = "{\"accountId\":\"ACC-1\",\"projectKey\":\"TEST\",\"issueTypeId\":\"1\",\"tabName\":\"%s\","
                + "\"path\":\"/aob/x\",\"callType\":\"RELATION\",\"extendedConfig\":\"\",\"weight\":%s}";
        int id = new JSONObject(intern("POST", "paneltab", String.format(tab, "Remote tab", "1")).body()).getInt("id");
        // The update sends weight as a JSON string and must still be accepted with 200.
        assertEquals(200, intern("PUT", "paneltab/" + id, String.format(tab, "Renamed tab", "\"2\"")).statusCode());
        assertTrue(intern("GET", "paneltabs", "").body().contains("\"tabName\":\"Renamed tab\""));
        assertEquals(200, intern("DELETE", "paneltab/" + id, "").statusCode());
        assertFalse(intern("GET", "paneltabs", "").body().contains("Renamed tab"));

        // The object linking page is checked only for its title.
        assertTrue(page("objectlinking").contains("<title>SOL object linking</title>"));
    }

    @Test
    public void transactionLogFiltersAndPages() throws Exception {
        String account = createAccount("Log account");
        // 31 events with keys OBJ-01 to OBJ-31 from %02d: one more than a 30-row page, so the
        // filtered log must split into 30 rows and then 1.
        for (int i = 1; i <= 31; i++) {
            fakeEvent(account, "paged-event", String.format("OBJ-%02d", i));
        }
        // Another event on the same account, which the event filter must exclude and the
        // object-key filter must find.
        fakeEvent(account, "other-event", "OBJ-X");

        // All 31 events must be logged with status ERROR for these counts to hold.
        String filter = "transactionlog?filterAccount=" + account + "&filterEvent=paged-event&filterStatus=ERROR";
        String first = page(filter);
        assertTrue(first.contains("Page 1 of 2"));
        assertEquals(30, count(first, "<tr data-log-id="));
        assertTrue(first.contains(RESOURCES + "sol-transaction-log-resources/sol-transaction-log.js"));
        // Paging links are absolute, repeat every filter parameter and append page=N.
        String pagingUrl = host.getBaseUrl() + SERVLET + "transactionlog?filterAccount=" + account
                + "&filterEvent=paged-event&filterStatus=ERROR&page=";
        assertTrue(first.contains("<a href=\"" + pagingUrl + "2\">2</a>"));

        String second = page(filter + "&page=2");
        assertTrue(second.contains("Page 2 of 2"));
        assertEquals(1, count(second, "<tr data-log-id="));
        Set<String> keys = new HashSet<>();
        // Both pages together must hold all 31 distinct object keys, so no row is repeated or lost
        // at the page boundary.
        for (Matcher m = Pattern.compile("<td>(OBJ-\\d\\d)</td>").matcher(first + second); m.find();) {
            keys.add(m.group(1));
        }
        assertEquals(31, keys.size());

        // Filtering by object key alone, without event or status, finds only the other event's
        // row.
        String one = page("transactionlog?filterAccount=" + account + "&filterObjectKey=OBJ-X");
        assertEquals(1, count(one, "<tr data-log-id="));
        assertTrue(one.contains("<td>other-event</td>"));
    }

    @Test
    public void adminToolsSendAFakeEventAndADataRequest() throws Exception {
        String account = createAccount("Tools account");
        // The new account is offered as an option in the tools form.
        assertTrue(page("admintools").contains("<option value=\"" + account + "\">"));

        // A fake event with no event mapping answers with a message naming the event.
        HttpResponse<String> r = Http.post(host, SERVLET + "admintools", "admin", "submit", "fakeEvent",
                "accountId", account, "event", "unmapped-event", "objectKey", "OBJ-1");
        assertTrue(r.body().contains("no eventMappings found for event: unmapped-event"));
        assertTrue(r.body().contains(RESOURCES + "sol-admin-tools-resources/sol-admin-tools.js"));
        // An account id that does not exist gets the missing-parameter message.
        r = Http.post(host, SERVLET + "admintools", "admin", "submit", "fakeEvent", "accountId", "nope",
                "event", "e", "objectKey", "OBJ-1");
        assertTrue(r.body().contains("Missing one of these parameters: accountId, event or objectKey"));

        // The remote server's recorded calls are cleared first, so the check below sees only calls
        // made by this data request.
        RemoteSystemServer remote = host.getComponent(RemoteSystemServer.class);
        remote.clearCalls();
        r = Http.post(host, SERVLET + "admintools", "admin", "submit", "dataRequest", "accountId", account,
                "path", "/aob/object/list/JRA_OBJECTTYPE/,,ACTIVE", "method", "GET", "payload", "");
        // The result block must hold the remote answer, not the "no result" text.
        assertTrue(r.body().contains("<pre id=\"cwx-sol-result\">"));
        assertFalse(r.body().contains("<pre id=\"cwx-sol-result\">no result"));
        assertFalse(remote.getCalls().isEmpty());
    }

    @Test
    public void configurationDownloadIsAJsonFile() throws Exception {
        String account = createAccount("Exported account");
        HttpResponse<String> r = Http.get(host, SERVLET + "configuration/download", "admin");
        assertEquals(200, r.statusCode());
        // The attachment filename has a variable middle between its fixed prefix and .json.
        assertTrue(r.headers().firstValue("Content-Disposition").orElse("")
                .matches("attachment;filename=cwx_connector_configuration_.+\\.json"));
        JSONObject json = new JSONObject(r.body());
        // Each of the seven sections must be present as a key in the exported object.
        for (String key : new String[] {"accounts", "handler", "eventMappings", "operationSchemes", "mappingEntries",
                "valueMappings", "panelTabs"}) {
            assertTrue(key, json.has(key));
        }
        assertTrue(json.getJSONArray("accounts").toString().contains(account));
    }

    /** Creates an account through the form pointing at the remote system; answers its id. */
    private static String createAccount(String description) throws Exception {
        // An empty accountId makes the form create a new account.
        assertRedirect(Http.post(host, SERVLET + "account/manage", "admin", accountForm("", description)), "accounts");
        // The id comes from the row whose second cell is the description; the description goes
        // into the pattern as is, so callers pass plain words without regex special characters.
        Matcher m = Pattern.compile("data-account-id=\"([^\"]+)\">\\s*<td>[^<]*</td>\\s*<td>" + description + "</td>")
                .matcher(page("accounts"));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Name/value pairs with submit last, so a test can swap "save" for "cancel". The port points
     * the account at the remote server that the host runs. An empty id creates an account and an
     * existing id edits it.
     */
    private static String[] accountForm(String id, String description) {
        return new String[] {"accountId", id, "systemUser", "admin", "description", description, "status", "ACTIVE",
                "hostname", "http://localhost", "port", String.valueOf(host.getComponent(RemoteSystemServer.class).getPort()),
                "contextPath", "", "username", "sol", "password", "sol", "gatewayUrl", "", "headerParams", "",
                "testPath", "/aob/test", "submit", "save"};
    }

    /**
     * Pairs in a fixed order with the name "path" at index 16, which tests replace. An event of
     * "*" gives eventPattern ALL and any other value gives ISSUECREATED.
     */
    private static String[] handlerForm(String account, String project, String issueType, String event,
            String reference, String body) {
        return new String[] {"accountId", account, "project", project, "issueType", issueType,
                "eventPattern", "*".equals(event) ? "ALL" : "ISSUECREATED", "event", event, "activity", "CALLBACK",
                "reference", reference, "modus", "async", "path", "/callback/ref", "method", "POST", "body", body};
    }

    /**
     * Goes through the tools form, which must answer 200 whatever message the page shows.
     */
    private static void fakeEvent(String account, String event, String objectKey) throws Exception {
        assertEquals(200, Http.post(host, SERVLET + "admintools", "admin", "submit", "fakeEvent",
                "accountId", account, "event", event, "objectKey", objectKey).statusCode());
    }

    /** A sol-intern REST call as admin with a JSON body, as the pages' scripts make it. */
    private static HttpResponse<String> intern(String method, String path, String json) throws Exception {
        // The status is not checked here, so callers assert it where it matters.
        return Http.send(host, method, INTERN + path, "admin", "application/json", json);
    }

    /** The page as admin, which must answer 200. */
    private static String page(String path) throws Exception {
        HttpResponse<String> r = Http.get(host, SERVLET + path, "admin");
        assertEquals(path, 200, r.statusCode());
        return r.body();
    }

    private static void assertRedirect(HttpResponse<String> r, String servletPath) {
        // After a successful save or cancel the servlet answers 302 with the absolute URL of the
        // list.
        assertEquals(302, r.statusCode());
        assertEquals(host.getBaseUrl() + SERVLET + servletPath, location(r));
    }

    private static String location(HttpResponse<String> r) {
        // Empty when there is no Location header, so comparisons fail as assertions instead of
        // throwing.
        return r.headers().firstValue("Location").orElse("");
    }

    private static int count(String s, String part) {
        // Counts literal occurrences: Pattern.quote escapes the part, and limit -1 keeps trailing
        // empty pieces, so "a<tr>b<tr>" splits into three pieces and gives 2.
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void aNonAdminGetsNoConfigurationDownload() throws Exception {
        // A non-admin is sent to sign in instead of receiving the file.
        HttpResponse<String> r = Http.get(host, SERVLET + "configuration/download", "fred");
        assertEquals(302, r.statusCode());
        assertTrue(location(r).startsWith(host.getBaseUrl() + "/login.jsp?os_destination="));
    }

    @Test
    public void velocityConvertersReadListsWithoutAUserAndWithAnEmptyObject() throws Exception {
        String account = createAccount("Velocity account");
        int scheme = new JSONObject(intern("POST", "mapping", "{\"name\":\"Velocity scheme\",\"operationType\":\"CREATE_ISSUE\"}").body()).getInt("id");
        // the project key's template is rendered with no user; text that is no list gives an empty one
        for (String[] e : new String[][] {
                {"PROJECT", "projectKey", "VELOCITY", "#set($none = $system.getAsList('no list'))$data.PROJECT"},
                {"ISSUETYPE", "issuetype", "DIRECT", ""}, {"SUMMARY", "summary", "DIRECT", ""},
                {"DESCRIPTION", "description", "VELOCITY", "$system.getAsList('[{}]').size()"}}) {
            // Each row is interfaceId, localId, mappingType and converter; the DIRECT rows pass an
            // empty converter.
            assertEquals(200, intern("POST", "mapping-entry/" + scheme + "/entry", new JSONObject().put("interfaceId", e[0])
                    .put("localId", e[1]).put("mappingType", e[2]).put("converter", e[3]).toString()).statusCode());
        }
        // The event mapping ties velocity-event to the scheme, so the fake event leads to a create
        // operation.
        assertEquals(200, intern("POST", "eventmapping", "{\"accountId\":\"" + account + "\",\"event\":\"velocity-event\","
                + "\"solOperationPattern\":\"CREATE_ISSUE\",\"modus\":\"async\",\"solMappingId\":" + scheme + "}").statusCode());
        fakeEvent(account, "velocity-event", "/incident/INC-3001");
        // The operation job is run directly, with null as its argument, so the issue exists before
        // the log is read.
        sol().getBean(SolOperationTaskJobRunner.class).runJob(null);

        String issueKey = null;
        // The log entry for this remote object whose message starts with the success text holds
        // the new issue's key; a later match overwrites an earlier one.
        for (SolTransactionLog log : sol().getBean(SolEntityService.class).getTransactionLogDao().getAll()) {
            if ("/incident/INC-3001".equals(log.getRemoteObject()) && log.getMessage().startsWith("[TWXC]successfully created issue")) {
                issueKey = log.getIssueKey();
            }
        }
        assertNotNull("no issue created", issueKey);
        // The description template takes the size of the list parsed from "[{}]", which has one
        // empty object, so it renders as 1.
        assertEquals("1", host.getComponent(IssueManager.class).getIssueByKeyIgnoreCase(issueKey).getDescription());
    }

    @Test
    public void theHandlerFormWithErrorsKeepsNonAsciiInput() throws Exception {
        // Event "*" gives pattern ALL; the reference contains ü, and the re-rendered form must
        // echo it unchanged in its value attribute.
        String[] form = handlerForm(createAccount("Umlaut account"), "*", "*", "*", "Z\u00fcrich", "{}");
        form[16] = "notPath"; // the path parameter left out
        HttpResponse<String> r = Http.post(host, SERVLET + "registry/manage", "admin", form);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("value=\"Z\u00fcrich\""));
    }

    @Test
    public void aHandlerWhoseStoredDataCannotBeReadIsAnError() throws Exception {
        // The handler is written straight through the DAO with "{}" as its data; opening its form
        // must fail with 500 instead of rendering.
        int handler = sol().getBean(SolEventHandlerDao.class).createOrUpdate("ACC-R", "*", "*", SolEventPattern.ALL, "*",
                SolActivityPattern.CALLBACK, "ref-unreadable", "async", "{}").getID();
        assertEquals(500, Http.get(host, SERVLET + "registry/manage?registryId=" + handler, "admin").statusCode());
    }

    private static GenericApplicationContext sol() {
        // The plugin's own Spring context, from which tests take its beans directly.
        return host.getPlugins().getPlugin("de.galmelin.jira.plugins.scheduled-operations-layer").getContext();
    }
}
