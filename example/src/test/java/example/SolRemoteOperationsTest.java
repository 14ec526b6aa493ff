/*
 * Runs the plug-in end to end inside an embedded host that starts once per class. Each test builds
 * its configuration through the internal REST endpoints: a mapping scheme, its entries, value
 * mappings and an event mapping for a shared account that points at the RemoteSystemServer
 * component. It then queues tasks with the admin tools' fake-event form, runs the operation job
 * and checks the transaction log and the resulting issues. Host, remote server, plug-in context
 * and account are static and shared, so schemes, issues and log entries build up across tests, and
 * each test uses its own event names and object keys. The scheduled job is removed in start(), so
 * tasks run only when a test asks for it.
 */
package example;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import de.galmelin.jira.plugins.sol.ao.SolTransactionLog;
import de.galmelin.jira.plugins.sol.rest.helper.MessageCollector;
import de.galmelin.jira.plugins.sol.scheduler.SolScheduleManager;
import de.galmelin.jira.plugins.sol.scheduler.impl.SolOperationTaskJobRunner;
import de.galmelin.jira.plugins.sol.services.SolEntityService;
import de.galmelin.jira.plugins.sol.services.SolOperationService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import standin.remote.RemoteSystemServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 005_sol against the remote-system stand-in through the host: test connection, the admin tools' data request,
 * and operations (create, update, transition an issue) that a fake event queues and the operation job runs, with
 * the rules they rest on (value mappings, converter conditions, IDENTIFY by key and by custom field, transition by
 * id and by name, ERROR entries, the 5-trial limit) and the gateway envelope.
 */
public class SolRemoteOperationsTest {
    /**
     * Base of the form pages (admintools, account/manage, accounts), which answer HTML rather than
     * JSON.
     */
    private static final String SERVLET = "/plugins/servlet/cwx-sol/";
    /**
     * Base of the JSON configuration endpoints that every intern(...) call is prefixed with.
     */
    private static final String INTERN = "/rest/cwx-sol-rest/1.0/sol-intern/";
    /**
     * Plugin key used to reach the plug-in's Spring context, from which beans such as the job
     * runner and services are fetched.
     */
    private static final String PLUGIN = "de.galmelin.jira.plugins.scheduled-operations-layer";
    /**
     * Built from the runner's class name; unscheduled in start() and again in the create test's
     * finally block.
     */
    private static final JobId OPERATION_JOB = JobId.of(SolOperationTaskJobRunner.class.getName());

    /**
     * The temporary folder serves as the host's home directory; JUnit creates it before start()
     * and deletes it after the class.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static Main host;
    private static RemoteSystemServer remote;
    private static ApplicationContext sol;
    /**
     * Id of the account created in start(), scraped from the accounts page; used by every test
     * except the gateway one.
     */
    private static String account;

    @BeforeClass
    public static void start() throws Exception {
        // Only the host started here serves every test; all later calls go through it or its
        // components.
        host = new Main().port(0).home(home.getRoot()).start();
        remote = host.getComponent(RemoteSystemServer.class);
        // Plug-in beans must come from this context rather than from host.getComponent.
        sol = host.getPlugins().getPlugin(PLUGIN).getContext();
        // the tests run the operation job themselves (same runner the scheduler calls), one at a time
        host.getComponent(SchedulerService.class).unscheduleJob(OPERATION_JOB);
        // No gateway URL is given, unlike the account in
        // aGatewayAccountSendsItsCallsInTheEnvelope.
        account = createAccount("Operations account", "");
    }

    @AfterClass
    public static void stop() {
        // Guards against start() failing before host was assigned, so the real failure is not
        // hidden by a NullPointerException.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void testConnectionAnswersWithTheRemoteAnswerToTheTestPath() throws Exception {
        // The account id is the last path segment; the body wraps the remote system's answer under
        // "result".
        HttpResponse<String> r = Http.get(host, "/rest/cwx-sol-rest/1.0/sol/test/connection/" + account, "admin");
        assertEquals(r.body(), 200, r.statusCode());
        JSONObject result = new JSONObject(r.body()).getJSONObject("result");
        assertEquals(200, result.getInt("statusCode"));
        JSONObject received = result.getJSONObject("responseBody").getJSONObject("received");
        assertEquals("GET", received.getString("method"));
        // Matches the testPath that createAccount stores with the account.
        assertEquals("/aob/test", received.getString("path"));

        // An unknown account id is rejected with 403, not 404.
        assertEquals(403, Http.get(host, "/rest/cwx-sol-rest/1.0/sol/test/connection/NO-SUCH-ACCOUNT", "admin").statusCode());
    }

    @Test
    public void dataRequestShowsTheRemoteAnswer() throws Exception {
        // The form shows its outcome as JSON inside a pre element, which result() extracts.
        String page = Http.post(host, SERVLET + "admintools", "admin", "submit", "dataRequest", "accountId", account,
                "path", "/aob/object/list/INCIDENT/INC-300", "method", "GET", "payload", "").body();
        JSONObject result = result(page);
        assertEquals(200, result.getInt("statusCode"));
        JSONArray list = result.getJSONObject("responseBody").getJSONArray("list");
        assertEquals(3, list.length());
        assertEquals("Printer on floor 3 does not print", list.getJSONObject(0).getString("title"));

        // The echo path returns what it received, so method and parsed body can be checked on the
        // remote side.
        page = Http.post(host, SERVLET + "admintools", "admin", "submit", "dataRequest", "accountId", account,
                "path", "/callback/echo", "method", "POST", "payload", "{\"ticket\":\"T-1\"}").body();
        JSONObject received = result(page).getJSONObject("responseBody").getJSONObject("received");
        assertEquals("POST", received.getString("method"));
        assertEquals("T-1", received.getJSONObject("body").getString("ticket"));
    }

    @Test
    public void aFakeEventCreatesAnIssueWithTheMappedFieldsWithinTenSeconds() throws Exception {
        // PRIORITY and DUEDATE each feed two targets, so one source value fills several fields.
        // The two PRIORITY entries carry separate value mappings: source "2" becomes "Highest" for
        // the system priority and "Critical" for customfield_10008.
        int scheme = scheme("Create incidents", "CREATE_ISSUE");
        entry(scheme, "PROJECT", "projectKey", "DIRECT", null);
        entry(scheme, "ISSUETYPE", "issuetype", "DIRECT", null);
        entry(scheme, "SUMMARY", "summary", "DIRECT", null);
        valueMapping(entry(scheme, "PRIORITY", "priority", "MAPPED", null), "2", "Highest");
        // A VELOCITY converter is a template over the object's attributes, read as
        // $data.<attribute>; the expected description shows it rendered with DESCRIPTION and
        // CUSTOMER.
        entry(scheme, "DESCRIPTION", "description", "VELOCITY", "$data.DESCRIPTION (customer $data.CUSTOMER)");
        entry(scheme, "CUSTOMER", "customfield_10003", "DIRECT", null);
        entry(scheme, "DUEDATE", "duedate", "DIRECT", null);
        entry(scheme, "DUEDATE", "customfield_10004", "DIRECT", null);
        entry(scheme, "REPORTER", "customfield_10007", "DIRECT", null);
        valueMapping(entry(scheme, "PRIORITY", "customfield_10008", "MAPPED", null), "2", "Critical");
        eventMapping(account, "incident-created", "CREATE_ISSUE", scheme);

        // The remote server already holds INC-3001, and the assertions below depend on its
        // attribute values.
        fakeEvent(account, "incident-created", "/incident/INC-3001");
        // the plug-in's own schedule (every 10 s) runs the task
        sol.getBean(SolScheduleManager.class).scheduleOperationTaskJob();
        SolTransactionLog created = null;
        try {
            // Checks every 250 ms for at most 15 s, and stops at the first SUCCESS entry.
            for (long end = System.currentTimeMillis() + 15_000; created == null && System.currentTimeMillis() < end;) {
                Thread.sleep(250);
                created = findLogEntry("/incident/INC-3001", "SUCCESS", "[TWXC]successfully created issue: ");
            }
        } finally {
            // Runs even when the poll fails, so no scheduled run competes with the manual runs in
            // later tests.
            host.getComponent(SchedulerService.class).unscheduleJob(OPERATION_JOB);
        }
        assertNotNull("no SUCCESS entry within 15 s", created);
        assertEquals("incident-created", created.getEvent());
        // The created issue's key is known only from the log entry.
        MutableIssue issue = issue(created.getIssueKey());
        assertEquals("TEST", issue.getProjectObject().getKey());
        assertEquals("Bug", issue.getIssueType().getName());
        assertEquals("Printer on floor 3 does not print", issue.getSummary());
        assertEquals("Highest", issue.getPriority().getName());
        assertEquals("Paper jam reported by several users since Monday. (customer C-1001)", issue.getDescription());
        assertEquals("C-1001", issue.getCustomFieldValue(field("customfield_10003")));
        assertEquals("admin", issue.getReporter().getName());
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so the time portion of
        // the date's text does not matter.
        assertEquals("2024-07-31", issue.getDueDate().toString().substring(0, 10));
        assertEquals("2024-07-31", issue.getCustomFieldValue(field("customfield_10004")).toString().substring(0, 10));
        // The REPORTER value also lands in a user field, whose value is an ApplicationUser, hence
        // the cast.
        assertEquals("admin", ((ApplicationUser) issue.getCustomFieldValue(field("customfield_10007"))).getName());
        assertEquals("Critical", issue.getCustomFieldValue(field("customfield_10008")).toString());
    }

    @Test
    public void valueMappingsAndConditionsDecideWhichFieldsAreSet() throws Exception {
        // Trace of the three objects. C-A has customer C-1, so the SUPPORT condition renders
        // "false" and PROJECT supplies TEST; "incident" maps to Bug, "2" maps to Highest, and the
        // customer condition is true. C-B has C-2, so SUPPORT supplies SUP; priority "9" has no
        // mapping, so the priority stays at the default Medium; the customer condition is false,
        // so the field stays empty. C-C's kind "change" has no mapping.
        int scheme = scheme("Conditions", "CREATE_ISSUE");
        // the first projectKey entry that yields a value wins
        entry(scheme, "SUPPORT", "projectKey", "DIRECT", "#if($data.CUSTOMER == 'C-2')true#{else}false#end");
        entry(scheme, "PROJECT", "projectKey", "DIRECT", null);
        valueMapping(entry(scheme, "KIND", "issuetype", "MAPPED", null), "incident", "Bug");
        entry(scheme, "SUMMARY", "summary", "DIRECT", null);
        valueMapping(entry(scheme, "PRIORITY", "priority", "MAPPED", null), "2", "Highest");
        entry(scheme, "CUSTOMER", "customfield_10003", "DIRECT", "#if($data.CUSTOMER == 'C-1')true#{else}false#end");
        eventMapping(account, "conditions", "CREATE_ISSUE", scheme);

        // The incident helper gives every object both PROJECT TEST and SUPPORT SUP, so only the
        // converters decide between them.
        remote.putObject(incident("/incident/C-A", "incident", "Mapped and kept", "2", "C-1"));
        remote.putObject(incident("/incident/C-B", "incident", "Unmapped and dropped", "9", "C-2"));
        remote.putObject(incident("/incident/C-C", "change", "No issue type", "2", "C-1"));
        fakeEvent(account, "conditions", "/incident/C-A");
        fakeEvent(account, "conditions", "/incident/C-B");
        fakeEvent(account, "conditions", "/incident/C-C");
        // One run handles all three queued tasks, since every object has its log entry afterwards.
        runOperationJob();

        MutableIssue kept = issue(logEntry("/incident/C-A", "SUCCESS", "[TWXC]successfully created issue: ").getIssueKey());
        assertEquals("TEST", kept.getProjectObject().getKey());
        assertEquals("Highest", kept.getPriority().getName());
        assertEquals("C-1", kept.getCustomFieldValue(field("customfield_10003")));
        MutableIssue dropped = issue(logEntry("/incident/C-B", "SUCCESS", "[TWXC]successfully created issue: ").getIssueKey());
        assertEquals("SUP", dropped.getProjectObject().getKey());
        assertEquals("Unmapped and dropped", dropped.getSummary());
        assertEquals("Medium", dropped.getPriority().getName());
        assertNull(dropped.getCustomFieldValue(field("customfield_10003")));
        // without an issue type the mapping data stays empty, the project too
        logEntry("/incident/C-C", "ERROR", "[TWXC][doCreateIssueOperation] Could not determine project");
    }

    @Test
    public void updateFindsTheIssueByKeyOrByCustomFieldValue() throws Exception {
        // There are two IDENTIFY entries: issueKey looks up by key, and customfield_10005 searches
        // issues whose field holds that value.
        int scheme = scheme("Updates", "UPDATE_ISSUE");
        entry(scheme, "ISSUEKEY", "issueKey", "IDENTIFY", null);
        entry(scheme, "CHANGENO", "customfield_10005", "IDENTIFY", null);
        entry(scheme, "SUMMARY", "summary", "DIRECT", null);
        eventMapping(account, "incident-updated", "UPDATE_ISSUE", scheme);

        // U-1 is found by key even though its change number is empty.
        remote.putObject(object("/incident/U-1", "ISSUEKEY", "TEST-1", "CHANGENO", "", "SUMMARY", "Found by key"));
        // U-2 has no key, so the change number search decides.
        remote.putObject(object("/incident/U-2", "ISSUEKEY", "", "CHANGENO", "CHG-1002", "SUMMARY", "Found by change number"));
        // U-3 matches neither way and must end in an ERROR entry.
        remote.putObject(object("/incident/U-3", "ISSUEKEY", "NOPE-1", "CHANGENO", "CHG-0", "SUMMARY", "Found nowhere"));
        fakeEvent(account, "incident-updated", "/incident/U-1");
        fakeEvent(account, "incident-updated", "/incident/U-2");
        fakeEvent(account, "incident-updated", "/incident/U-3");
        runOperationJob();

        assertEquals("TEST-1", logEntry("/incident/U-1", "SUCCESS", "[TWXC][doUpdateIssueOperation] successfully updated issue: TEST-1").getIssueKey());
        assertEquals("Found by key", issue("TEST-1").getSummary());
        // TEST-3 has the same change number but is a sub-task, which the search leaves out
        logEntry("/incident/U-2", "SUCCESS", "[TWXC][doUpdateIssueOperation] successfully updated issue: TEST-2");
        assertEquals("Found by change number", issue("TEST-2").getSummary());
        logEntry("/incident/U-3", "ERROR", "[TWXC][doUpdateIssueOperation] could not find matching issue");
    }

    @Test
    public void transitionByNameAndById() throws Exception {
        // The wf_transition target takes either a transition name or a transition id; the three
        // steps below use the name, then the id, then a name that is not offered from the current
        // status.
        int scheme = scheme("Transitions", "TRANSITION");
        entry(scheme, "ISSUEKEY", "issueKey", "IDENTIFY", null);
        entry(scheme, "TRANSITION", "wf_transition", "DIRECT", null);
        eventMapping(account, "incident-moved", "TRANSITION", scheme);

        // This test needs issue SUP-1 to exist in the host.
        remote.putObject(object("/incident/T-1", "ISSUEKEY", "SUP-1", "TRANSITION", "start progress"));
        fakeEvent(account, "incident-moved", "/incident/T-1");
        runOperationJob();
        assertEquals("In Progress", issue("SUP-1").getStatus().getName());
        logEntry("/incident/T-1", "SUCCESS",
                "[TWXC][doTransitionOperation] successfully executed workflow transition 'start progress' for issue: SUP-1");

        // "301" is taken as a transition id here; it brings SUP-1 back to Open.
        remote.putObject(object("/incident/T-2", "ISSUEKEY", "SUP-1", "TRANSITION", "301"));
        fakeEvent(account, "incident-moved", "/incident/T-2");
        runOperationJob();
        assertEquals("Open", issue("SUP-1").getStatus().getName());

        // From Open, "Reopen Issue" is not offered, so the status stays and the reason is stored
        // in the entry's data.
        remote.putObject(object("/incident/T-3", "ISSUEKEY", "SUP-1", "TRANSITION", "Reopen Issue"));
        fakeEvent(account, "incident-moved", "/incident/T-3");
        runOperationJob();
        assertEquals("Open", issue("SUP-1").getStatus().getName());
        SolTransactionLog error = logEntry("/incident/T-3", "ERROR",
                "[TWXC][doTransitionOperation] could not execute workflow transition 'Reopen Issue' for issue: SUP-1");
        assertEquals("The transition is not available", error.getData());
    }

    @Test
    public void aMissingObjectOrSummaryIsAnErrorAndATaskStopsAfterFiveTrials() throws Exception {
        // INC-9999 is not on the remote server. INC-3003 is, but creating from it fails on the
        // summary field. Both tasks fail on every run.
        int scheme = scheme("Failing", "CREATE_ISSUE");
        entry(scheme, "PROJECT", "projectKey", "DIRECT", null);
        entry(scheme, "ISSUETYPE", "issuetype", "DIRECT", null);
        entry(scheme, "SUMMARY", "summary", "DIRECT", null);
        eventMapping(account, "failing", "CREATE_ISSUE", scheme);

        fakeEvent(account, "failing", "/incident/INC-9999");
        fakeEvent(account, "failing", "/incident/INC-3003");
        // Seven runs are more than the trial limit, so exactly five ERROR entries per object prove
        // the task stopped after its fifth trial.
        for (int i = 0; i < 7; i++) {
            runOperationJob();
        }
        List<SolTransactionLog> missing = entries("/incident/INC-9999", "ERROR");
        assertEquals(5, missing.size());
        assertEquals("[TWXC][doCreateIssueOperation] Could not get remote object", missing.get(0).getMessage());
        // The data keeps the remote path that was requested, without a leading slash and with the
        // type in lower case.
        assertEquals("aob/object/detail/attributevalues/incident/INC-9999", missing.get(0).getData());
        List<SolTransactionLog> noSummary = entries("/incident/INC-3003", "ERROR");
        assertEquals(5, noSummary.size());
        assertEquals("[TWXC][doCreateIssueOperation] create issue failed", noSummary.get(0).getMessage());
        assertTrue(noSummary.get(0).getData(), noSummary.get(0).getData().contains("summary"));
    }

    @Test
    public void unusableMappedValuesAreErrorsForCreateAndUpdate() throws Exception {
        // D-1 and D-2 carry the due date as "31.07.2024", which the date field does not accept, so
        // building the input parameters fails. D-3 has an acceptable date but cannot be found.
        int create = scheme("Bad dates create", "CREATE_ISSUE");
        entry(create, "PROJECT", "projectKey", "DIRECT", null);
        entry(create, "ISSUETYPE", "issuetype", "DIRECT", null);
        entry(create, "SUMMARY", "summary", "DIRECT", null);
        entry(create, "DUEDATE", "customfield_10004", "DIRECT", null);
        eventMapping(account, "bad-date-created", "CREATE_ISSUE", create);
        int update = scheme("Bad dates update", "UPDATE_ISSUE");
        entry(update, "ISSUEKEY", "issueKey", "IDENTIFY", null);
        // customfield_19999 does not exist as a field, so this IDENTIFY entry can find no issue.
        entry(update, "CHANGENO", "customfield_19999", "IDENTIFY", null);
        entry(update, "DUEDATE", "customfield_10004", "DIRECT", null);
        eventMapping(account, "bad-date-updated", "UPDATE_ISSUE", update);

        remote.putObject(object("/incident/D-1", "PROJECT", "TEST", "ISSUETYPE", "Bug", "SUMMARY", "Dated", "DUEDATE", "31.07.2024"));
        remote.putObject(object("/incident/D-2", "ISSUEKEY", "TEST-1", "CHANGENO", "", "DUEDATE", "31.07.2024"));
        // no issue key: the IDENTIFY entry on a field that does not exist finds nothing
        remote.putObject(object("/incident/D-3", "ISSUEKEY", "", "CHANGENO", "CHG-1002", "DUEDATE", "2024-07-31"));
        fakeEvent(account, "bad-date-created", "/incident/D-1");
        fakeEvent(account, "bad-date-updated", "/incident/D-2");
        fakeEvent(account, "bad-date-updated", "/incident/D-3");
        runOperationJob();

        logEntry("/incident/D-1", "ERROR", "[TWXC][doCreateIssueOperation] Could not get generate issueInputParameters");
        logEntry("/incident/D-2", "ERROR", "[TWXC][doUpdateIssueOperation] Could not get generate issueInputParameters");
        logEntry("/incident/D-3", "ERROR", "[TWXC][doUpdateIssueOperation] could not find matching issue");
        // The job runs on this thread, so this shows it leaves no logged-in user behind after
        // failed operations.
        assertNull(host.getComponent(JiraAuthenticationContext.class).getLoggedInUser());
    }

    @Test
    public void aTaskWhoseSchemeWasDeletedDoesNotBlockTheQueue() throws Exception {
        // This scheme and its event mapping are deleted while a task for them is still queued.
        int gone = scheme("Deleted later", "CREATE_ISSUE");
        entry(gone, "PROJECT", "projectKey", "DIRECT", null);
        // Posted inline rather than through eventMapping() because the mapping id is needed for
        // the delete below.
        int mapping = id(intern("POST", "eventmapping", new JSONObject().put("accountId", account).put("event", "scheme-deleted")
                .put("solOperationPattern", "CREATE_ISSUE").put("modus", "async").put("solMappingId", gone)));
        fakeEvent(account, "scheme-deleted", "/incident/INC-3001");
        // The event mapping is deleted before its scheme.
        assertEquals(200, intern("DELETE", "eventmapping/" + mapping, new JSONObject()).statusCode());
        assertEquals(200, intern("DELETE", "mapping/" + gone, new JSONObject()).statusCode());
        int scheme = scheme("After the deleted one", "CREATE_ISSUE");
        entry(scheme, "PROJECT", "projectKey", "DIRECT", null);
        entry(scheme, "ISSUETYPE", "issuetype", "DIRECT", null);
        entry(scheme, "SUMMARY", "summary", "DIRECT", null);
        eventMapping(account, "after-deleted", "CREATE_ISSUE", scheme);
        remote.putObject(object("/incident/A-1", "PROJECT", "TEST", "ISSUETYPE", "Task", "SUMMARY", "Queued after"));
        fakeEvent(account, "after-deleted", "/incident/A-1");
        // The orphaned task comes first in the queue; the same run must still reach A-1 after the
        // orphan fails.
        runOperationJob();

        logEntry("/incident/INC-3001", "ERROR", "[TWXC][doCreateIssueOperation] Could not determine project");
        logEntry("/incident/A-1", "SUCCESS", "[TWXC]successfully created issue: ");
    }

    @Test
    public void aFormWithoutModeRunsTheOperationAtOnce() throws Exception {
        int scheme = scheme("No mode", "CREATE_ISSUE");
        entry(scheme, "PROJECT", "projectKey", "DIRECT", null);
        entry(scheme, "ISSUETYPE", "issuetype", "DIRECT", null);
        entry(scheme, "SUMMARY", "summary", "DIRECT", null);
        eventMapping(account, "no-mode", "CREATE_ISSUE", scheme);

        // The form holds only attribute values and no mode, so handleEventRequest runs the
        // operation straight away instead of queueing a task.
        JSONObject form = new JSONObject().put("attributevalues", new JSONArray()
                .put(new JSONObject().put("attribute", "OBJECTKEY").put("value", "/incident/INC-3002")));
        MessageCollector messages = sol.getBean(SolOperationService.class).handleEventRequest(account,
                host.getComponent(UserManager.class).getUserByName("admin"), "no-mode", "/incident/INC-3002", new JSONObject().put("form", form));
        assertEquals(messages.toString(), Boolean.FALSE, messages.getHasErrorMessage());
        // Found without any job run, which proves the operation ran inside the call.
        MutableIssue issue = issue(logEntry("/incident/INC-3002", "SUCCESS", "[TWXC]successfully created issue: ").getIssueKey());
        assertEquals("VPN access for new employee", issue.getSummary());
    }

    @Test
    public void aGatewayAccountSendsItsCallsInTheEnvelope() throws Exception {
        // The gateway URL is a path on the same remote server, so both the token fetch and the
        // envelope are recorded there.
        String gateway = createAccount("Gateway account", "http://localhost:" + remote.getPort() + "/gateway");
        // Clears earlier calls so getCalls() holds only this request's traffic.
        remote.clearCalls();
        String page = Http.post(host, SERVLET + "admintools", "admin", "submit", "dataRequest", "accountId", gateway,
                "path", "/callback/echo", "method", "POST", "payload", "{\"ticket\":\"T-\\\"2\\\"\"}").body();
        JSONObject received = result(page).getJSONObject("responseBody").getJSONObject("received");
        assertEquals("gateway", received.getString("mode"));
        assertEquals("POST", received.getString("method"));
        assertEquals("/callback/echo", received.getString("path"));
        assertEquals("T-\"2\"", received.getJSONObject("body").getString("ticket"));

        // a token fetch, then the envelope carried out on the same interface
        List<Map<String, Object>> calls = remote.getCalls();
        // Exactly two calls: first the token fetch, then the envelope carrying the original method
        // and path.
        assertEquals(2, calls.size());
        assertEquals("gateway-fetch", calls.get(0).get("mode"));
        assertEquals("gateway", calls.get(1).get("mode"));
        assertEquals("/callback/echo", calls.get(1).get("path"));
    }

    // ------------------------------------------------------------------ helpers

    /** Creates an account through the form, pointing at the remote stand-in; answers its id. */
    private static String createAccount(String description, String gatewayUrl) throws Exception {
        // An empty accountId makes the form create a new account, with host and port pointing at
        // the remote server. A save answers with a 302 redirect, not a page.
        HttpResponse<String> r = Http.post(host, SERVLET + "account/manage", "admin", "accountId", "", "systemUser", "admin",
                "description", description, "status", "ACTIVE", "hostname", "http://localhost",
                "port", String.valueOf(remote.getPort()), "contextPath", "", "username", "sol", "password", "sol",
                "gatewayUrl", gatewayUrl, "headerParams", "", "testPath", "/aob/test", "submit", "save");
        assertEquals(302, r.statusCode());
        // The id is not in the response, so it is read from the accounts list: the row whose
        // second cell equals the description.
        Matcher m = Pattern.compile("data-account-id=\"([^\"]+)\">\\s*<td>[^<]*</td>\\s*<td>" + description + "</td>")
                .matcher(Http.get(host, SERVLET + "accounts", "admin").body());
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Creates a scheme and answers its id, which entries and event mappings refer to.
     */
    private static int scheme(String name, String operationType) throws Exception {
        return id(intern("POST", "mapping", new JSONObject().put("name", name).put("operationType", operationType)));
    }

    /**
     * A null converter is sent as an empty string. Answers the entry id, which valueMapping needs.
     */
    private static int entry(int scheme, String interfaceId, String localId, String type, String converter) throws Exception {
        return id(intern("POST", "mapping-entry/" + scheme + "/entry", new JSONObject().put("interfaceId", interfaceId)
                .put("localId", localId).put("mappingType", type).put("converter", converter == null ? "" : converter)));
    }

    /**
     * id() is called only for its status check; the value mapping's id is not used.
     */
    private static void valueMapping(int entry, String source, String target) throws Exception {
        id(intern("POST", "value-mapping/" + entry + "/entry", new JSONObject().put("sourceValue", source).put("targetValue", target)));
    }

    /**
     * Always uses "async" mode, so the fake event queues a task rather than running the operation
     * at once.
     */
    private static void eventMapping(String account, String event, String operation, int scheme) throws Exception {
        id(intern("POST", "eventmapping", new JSONObject().put("accountId", account).put("event", event)
                .put("solOperationPattern", operation).put("modus", "async").put("solMappingId", scheme)));
    }

    /**
     * Every configuration call goes out as admin with a JSON body; the answer is returned
     * unchecked.
     */
    private static HttpResponse<String> intern(String method, String path, JSONObject json) throws Exception {
        return Http.send(host, method, INTERN + path, "admin", "application/json", json.toString());
    }

    /**
     * Fails with the response body as its message unless the status is 200, then reads the "id"
     * field.
     */
    private static int id(HttpResponse<String> r) {
        assertEquals(r.body(), 200, r.statusCode());
        return new JSONObject(r.body()).getInt("id");
    }

    /** The admin tools' fake event: queues the operation task. */
    private static void fakeEvent(String account, String event, String objectKey) throws Exception {
        String page = Http.post(host, SERVLET + "admintools", "admin", "submit", "fakeEvent", "accountId", account,
                "event", event, "objectKey", objectKey).body();
        // The page must contain the success marker; otherwise no task was queued and later log
        // lookups would fail.
        assertTrue(page, page.contains("IDENT_TASK_CREATED_SUCCESSFULLY"));
    }

    /** One run of the operation job, as the scheduler runs it. */
    private static void runOperationJob() {
        // Calls the same runner the scheduler uses, passing null as the job request. Each call is
        // one pass over the queued tasks.
        sol.getBean(SolOperationTaskJobRunner.class).runJob(null);
    }

    private static JSONObject result(String page) {
        // DOTALL lets the match span line breaks in pretty-printed JSON, and the lazy group stops
        // at the first closing pre tag.
        Matcher m = Pattern.compile("<pre id=\"cwx-sol-result\">(.*?)</pre>", Pattern.DOTALL).matcher(page);
        assertTrue(page, m.find());
        return new JSONObject(m.group(1));
    }

    /**
     * Reads every log row and keeps those for the object with that status, in the order the DAO
     * returns them.
     */
    private static List<SolTransactionLog> entries(String objectKey, String status) {
        List<SolTransactionLog> result = new ArrayList<>();
        for (SolTransactionLog log : sol.getBean(SolEntityService.class).getTransactionLogDao().getAll()) {
            if (objectKey.equals(log.getRemoteObject()) && status.equals(log.getStatus())) {
                result.add(log);
            }
        }
        return result;
    }

    /** The transaction log entry of the object with that status whose message starts so; fails if none. */
    private static SolTransactionLog logEntry(String objectKey, String status, String message) {
        SolTransactionLog log = findLogEntry(objectKey, status, message);
        assertNotNull("no " + status + " entry '" + message + "' for " + objectKey, log);
        return log;
    }

    /**
     * Answers the first match in entries() order, skipping entries without a message; null when
     * none matches, which the polling loop relies on.
     */
    private static SolTransactionLog findLogEntry(String objectKey, String status, String message) {
        for (SolTransactionLog log : entries(objectKey, status)) {
            if (log.getMessage() != null && log.getMessage().startsWith(message)) {
                return log;
            }
        }
        return null;
    }

    private static MutableIssue issue(String key) {
        // The key is looked up regardless of case; a missing issue fails the test with that key as
        // the message.
        MutableIssue issue = host.getComponent(IssueManager.class).getIssueByKeyIgnoreCase(key);
        assertNotNull(key, issue);
        return issue;
    }

    private static CustomField field(String id) {
        return host.getComponent(CustomFieldManager.class).getCustomFieldObject(id);
    }

    /**
     * Both PROJECT and SUPPORT are always present, so the conditions test's converters alone
     * choose the project.
     */
    private static JSONObject incident(String key, String kind, String summary, String priority, String customer) {
        return object(key, "PROJECT", "TEST", "SUPPORT", "SUP", "KIND", kind, "SUMMARY", summary, "PRIORITY", priority, "CUSTOMER", customer);
    }

    /** A remote object of type INCIDENT with attributes (name, value, ...). */
    private static JSONObject object(String key, String... attributes) {
        // Reads the arguments in name/value pairs; an odd last argument is ignored by the bound i
        // + 1 < length. For example, ("A", "1", "B") gives only A=1.
        JSONArray values = new JSONArray();
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            values.put(new JSONObject().put("attribute", attributes[i]).put("value", attributes[i + 1])
                    .put("title", attributes[i]).put("type", "string"));
        }
        // Every object gets type INCIDENT, status ACTIVE, its key as title and no relations.
        return new JSONObject().put("key", key).put("type", "INCIDENT").put("title", key).put("status", "ACTIVE")
                .put("attributes", values).put("relations", new JSONArray());
    }
}
