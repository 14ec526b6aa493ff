/*
 * Exercises the plugin's internal REST resources as admin over HTTP against one host per class. It
 * covers creating, reading, updating, copying and deleting operation schemes, entries, value
 * mappings and event mappings, along with the 400 answers that carry per-field errors. Some tests
 * write records straight through the plugin's DAOs, taken from its Spring context, and then check
 * what the REST calls change there. The helpers call, create and errors assert the status
 * themselves (200 or 400), so each test body holds only the expected data.
 */
package example;

import de.galmelin.jira.plugins.sol.ao.dao.SolAccountDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventTaskDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolIssueLinkDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolOperationTaskDao;
import de.galmelin.jira.plugins.sol.enums.SolAccountStatus;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.remote.RemoteSystemServer;

import java.net.http.HttpResponse;
import java.sql.Timestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 005_sol's internal REST (/rest/cwx-sol-rest/1.0/sol-intern) through the host: operation schemes, their entries
 * and value mappings, event mappings, the lists the pages read and the delete calls, each kept in AO, with the
 * validation rules (400 with the fields' errors); the panel's calls to the remote system and unlinking an issue.
 * Panel tabs and the panel configuration: SolAdminScreensTest, SolRemoteJobsTest.
 */
public class SolInternRestTest {
    /**
     * Key under which the plugin's Spring context is looked up for direct DAO access.
     */
    private static final String KEY = "de.galmelin.jira.plugins.scheduled-operations-layer";
    private static final String INTERN = "/rest/cwx-sol-rest/1.0/sol-intern/";
    /**
     * Message carried by every empty-field error; a field of only blanks counts as empty too.
     */
    private static final String EMPTY = "Value must be provided.";

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static Main host;

    @BeforeClass
    public static void start() throws Exception {
        host = new Main().port(0).home(home.getRoot()).start();
    }

    @AfterClass
    public static void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void operationSchemesAreKeptCopiedAndValidatedPerOperationType() throws Exception {
        // With no entries yet, validation for CREATE_ISSUE reports the two required local fields,
        // projectKey and then issuetype, in that order.
        int scheme = create("mapping", "{\"name\":\"Tickets\",\"description\":\"from remote\",\"operationType\":\"CREATE_ISSUE\"}");
        assertTrue(get("mappings").contains("\"name\":\"Tickets\""));
        assertEquals("from remote", new JSONObject(get("mapping/" + scheme)).getString("description"));
        assertValidation(scheme, "(projectKey)", "(issuetype)");
        // entry() derives the interfaceId, e.g. REMOTE_PROJECTKEY for projectKey.
        entry(scheme, "projectKey", "DIRECT");
        entry(scheme, "issuetype", "MAPPED");
        assertValidation(scheme);

        // With UPDATE_ISSUE the only error left is the missing IDENTIFY entry; the entries added
        // for creation raise nothing.
        call("PUT", "mapping/" + scheme, "{\"name\":\"Updates\",\"operationType\":\"UPDATE_ISSUE\"}");
        assertValidation(scheme, "IDENTIFY");
        entry(scheme, "issueKey", "IDENTIFY");
        assertValidation(scheme);
        // This PUT sends only operationType, and the name stays "Updates", as the read below
        // shows; TRANSITION then requires wf_transition.
        call("PUT", "mapping/" + scheme, "{\"operationType\":\"TRANSITION\"}");
        assertValidation(scheme, "(wf_transition)");
        entry(scheme, "wf_transition", "DIRECT");
        assertValidation(scheme);
        assertEquals("Updates", new JSONObject(get("mapping/" + scheme)).getString("name"));

        get("mapping/copy/" + scheme);
        // The copy's id is found by its name, "Copy of " plus the current name, and the copy must
        // carry all four entries.
        JSONArray schemes = new JSONArray(get("mappings"));
        int copy = 0;
        for (int i = 0; i < schemes.length(); i++) {
            if ("Copy of Updates".equals(schemes.getJSONObject(i).getString("name"))) {
                copy = schemes.getJSONObject(i).getInt("id");
            }
        }
        assertEquals(4, new JSONArray(get("mapping-entry/" + copy + "/all")).length());

        // A name made only of a space counts as empty; a missing operationType is refused under
        // its own key.
        assertEquals(EMPTY, errors("mapping", "{\"name\":\" \",\"operationType\":\"CREATE_ISSUE\"}").getString("name"));
        assertTrue(errors("mapping", "{\"name\":\"No type\"}").has("operationType"));
    }

    @Test
    public void mappingEntriesAndValueMappingsAreKeptAndValidated() throws Exception {
        int scheme = create("mapping", "{\"name\":\"Priorities\",\"operationType\":\"CREATE_ISSUE\"}");
        String entries = "mapping-entry/" + scheme + "/entry";
        // Both the empty id and the blank one are refused in a single answer, each under its own
        // field.
        JSONObject invalid = errors(entries, "{\"localId\":\"\",\"interfaceId\":\" \",\"mappingType\":\"DIRECT\"}");
        assertEquals(EMPTY, invalid.getString("localId"));
        assertEquals(EMPTY, invalid.getString("interfaceId"));
        int entry = entry(scheme, "priority", "MAPPED");
        // Read back, localId is an object whose displayValue joins the field's name and its id.
        assertEquals("Priority (id:priority)", new JSONObject(get(entries + "/" + entry)).getJSONObject("localId")
                .getString("displayValue"));
        // The PUT sends only mappingType and info, and both must read back changed.
        call("PUT", entries + "/" + entry, "{\"mappingType\":\"MULTI\",\"info\":\"several\"}");
        JSONObject read = new JSONObject(get(entries + "/" + entry));
        assertEquals("MULTI", read.getString("mappingType"));
        assertEquals("several", read.getString("info"));
        // ids() renders the order and content of the list as one text, so a single comparison
        // checks both.
        assertEquals("[DIRECT, MAPPED, MULTI, IDENTIFY, VELOCITY]", ids(new JSONArray(get("mappingtypes")), "id"));

        String values = "value-mapping/" + entry + "/";
        assertEquals(EMPTY, errors(values + "entry", "{\"sourceValue\":\"\",\"targetValue\":\"2\"}").getString("sourceValue"));
        int value = create(values + "entry", "{\"sourceValue\":\"high\",\"targetValue\":\"2\"}");
        // A value mapping reports its entry's interfaceId as its field: local id priority gives
        // REMOTE_PRIORITY.
        assertEquals("REMOTE_PRIORITY", new JSONObject(get(values + "entry/" + value)).getString("field"));
        call("PUT", values + "entry/" + value, "{\"targetValue\":\"1\"}");
        // Only one value mapping exists, so element 0 is the one just updated.
        assertEquals("1", new JSONArray(get(values + "all")).getJSONObject(0).getString("targetValue"));
        call("DELETE", values + "entry/" + value, "");
        assertEquals("[]", get(values + "all"));

        // A second value mapping is left in place, so deleting the entry must remove it as well.
        create(values + "entry", "{\"sourceValue\":\"low\",\"targetValue\":\"4\"}");
        call("DELETE", entries + "/" + entry, "");
        assertEquals("[]", get("mapping-entry/" + scheme + "/all"));
        assertEquals("[]", get(values + "all"));
    }

    @Test
    public void eventMappingsAreValidatedAgainstTheirOperationScheme() throws Exception {
        int scheme = create("mapping", "{\"name\":\"Event scheme\",\"operationType\":\"CREATE_ISSUE\"}");
        // Three slots: the account id, the pattern field with its trailing comma and the scheme
        // field with its leading comma, so an empty string leaves either field out.
        String form = "{\"accountId\":\"%s\",\"event\":\"ticket-created\",%s\"modus\":\"async\"%s}";
        String pattern = "\"solOperationPattern\":\"CREATE_ISSUE\",";
        String mappingId = ",\"solMappingId\":" + scheme;
        int mapping = create("eventmapping", String.format(form, "ACC-E", pattern, mappingId));

        // Posting the identical mapping again is refused under accountId.
        assertEquals("This combination already exists.",
                errors("eventmapping", String.format(form, "ACC-E", pattern, mappingId)).getString("accountId"));
        // A TRANSITION pattern against a CREATE_ISSUE scheme is refused under solMappingId.
        assertTrue(errors("eventmapping", String.format(form, "ACC-E", "\"solOperationPattern\":\"TRANSITION\",", mappingId))
                .getString("solMappingId").contains("does not match"));
        assertEquals(EMPTY, errors("eventmapping", String.format(form, " ", pattern, mappingId)).getString("accountId"));
        // Leaving the pattern out reports the error under operationPattern, not under
        // solOperationPattern.
        assertEquals(EMPTY, errors("eventmapping", String.format(form, "ACC-F", "", mappingId)).getString("operationPattern"));
        assertEquals(EMPTY, errors("eventmapping", String.format(form, "ACC-F", pattern, "")).getString("solMappingId"));

        // A PUT carrying only the event is accepted and changes just that field.
        call("PUT", "eventmapping/" + mapping, "{\"event\":\"ticket-changed\"}");
        assertEquals("ticket-changed", new JSONObject(get("eventmapping/" + mapping)).getString("event"));
    }

    @Test
    public void listsAndLicenceCheck() throws Exception {
        // The operation patterns must come in this order, and the call types are compared by their
        // value property.
        assertEquals("[\"CREATE_ISSUE\",\"UPDATE_ISSUE\",\"TRANSITION\"]", get("operationpatterns"));
        assertEquals("[RELATION, DETAIL]", ids(new JSONArray(get("calltypes")), "value"));
        assertEquals("customfield_10000", new JSONObject(get("unifiedId/fields"))
                .getString("Remote Object Key (id:customfield_10000)"));
        // The licence check answers isValid false on this host.
        assertEquals("{\"isValid\":false}", get("licensecheck"));
    }

    @Test
    public void deleteCallsRemoveQueuedTasksAndAnAccountWithItsHandlers() throws Exception {
        // Records are made through the DAOs so that the REST deletes can be checked directly in
        // storage.
        SolAccountDao accounts = dao(SolAccountDao.class);
        SolEventHandlerDao handlers = dao(SolEventHandlerDao.class);
        SolEventTaskDao eventTasks = dao(SolEventTaskDao.class);
        SolOperationTaskDao operationTasks = dao(SolOperationTaskDao.class);
        accounts.createOrUpdate("ACC-D", "admin", "To delete", SolAccountStatus.ACTIVE, "http://localhost", "1", "",
                "sol", "sol", "", "", "/aob/test");
        int handler = handlers.createOrUpdate("ACC-D", "*", "*", SolEventPattern.ALL, "*", SolActivityPattern.CALLBACK,
                "ref", "async", "{}").getID();
        // both stay queued for the jobs: the event task's call has no method, the operation task no account
        int task = eventTasks.create(handler, 10000L, "{}", new Timestamp(System.currentTimeMillis())).getID();
        int operation = operationTasks.createOperationTask("NO-ACCOUNT", SolOperationPattern.CREATE_ISSUE, "{}").getID();

        // a non-admin deletes nothing, and a GET changes nothing
        assertEquals(403, Http.send(host, "DELETE", INTERN + "delete/account/ACC-D", "fred", "application/json", "").statusCode());
        Http.send(host, "GET", INTERN + "delete/account/ACC-D", "fred", "application/json", "");
        Http.send(host, "GET", INTERN + "tasks/delete/" + task, "admin", "application/json", "");
        // Both records must still exist after the refused DELETE and the two GETs.
        assertNotNull(accounts.findByAccountId("ACC-D"));
        assertNotNull(eventTasks.findById(task));

        // Each task delete answers with plain text naming the deleted id.
        assertEquals("Deleted task with id: " + task, call("DELETE", "tasks/delete/" + task, ""));
        assertNull(eventTasks.findById(task));
        assertEquals("Deleted task with id: " + operation, call("DELETE", "operation/delete/" + operation, ""));
        assertNull(operationTasks.findById(operation));
        // Deleting the account also removes its handlers.
        call("DELETE", "delete/account/ACC-D", "");
        assertNull(accounts.findByAccountId("ACC-D"));
        assertEquals(0, handlers.findByAccount("ACC-D").length);
    }

    @Test
    public void panelCallsReachOnlyThePanelsReadInterfaces() throws Exception {
        RemoteSystemServer remote = host.getComponent(RemoteSystemServer.class);
        // The account points at the remote server the host runs, so panel calls can reach it.
        dao(SolAccountDao.class).createOrUpdate("ACC-P", "admin", "Panel", SolAccountStatus.ACTIVE, "http://localhost",
                String.valueOf(remote.getPort()), "", "sol", "sol", "", "", "/aob/test");
        String tab = "{\"accountId\":\"ACC-P\",\"projectKey\":\"TEST\",\"issueTypeId\":\"1\",\"tabName\":\"%s\","
                + "\"callType\":\"RELATION\",\"weight\":1%s}";
        int customer = create("paneltab", String.format(tab, "Customer", ",\"path\":\"/customer/C-1001\""));
        // The same call URL is sent once with POST and once with DELETE; POST returns data, DELETE
        // a null result, and only one remote call may be recorded.
        String data = "{\"tabId\":" + customer + ",\"callUrl\":\"/aob/object/detail/relations/customer/C-1001\",\"method\":\"%s\"}";
        remote.clearCalls();
        assertTrue(new JSONObject(call("POST", "panel/data", String.format(data, "POST"))).getJSONObject("result").has("detailrelations"));
        assertTrue(new JSONObject(call("POST", "panel/data", String.format(data, "DELETE"))).isNull("result"));
        assertEquals(1, remote.getCalls().size());

        // a tab without a path: its dialog finds no proposals
        int noPath = create("paneltab", String.format(tab, "No path", ""));
        // Only the 200 status is asserted, through call().
        call("POST", "panel/dialog/data", "{\"tabId\":" + noPath + ",\"issueKey\":\"TEST-1\",\"search\":\"\"}");
    }

    @Test
    public void unlinkingAnotherIssueKeepsTheObjectsLink() throws Exception {
        // The object is linked to TEST-1, then unlinked from TEST-2, so the single TEST-1 link
        // must remain.
        String link = "{\"linkedObject\":\"/customer/C-1003\",\"accountId\":\"ACC-L\"}";
        call("PUT", "linking/issue/TEST-1", link);
        call("DELETE", "linking/issue/TEST-2", link);
        assertEquals(1, dao(SolIssueLinkDao.class).findByObjectKey("/customer/C-1003").length);
    }

    /** The validation messages of the mapping validation call, each containing its part, in order. */
    private static void assertValidation(int scheme, String... parts) throws Exception {
        // The error count is compared first, with the whole list as the failure message, then each
        // message in turn must contain its expected part.
        JSONArray errors = new JSONObject(get("mapping-validation/" + scheme)).getJSONArray("errors");
        assertEquals(errors.toString(), parts.length, errors.length());
        for (int i = 0; i < parts.length; i++) {
            assertTrue(errors.getString(i), errors.getString(i).contains(parts[i]));
        }
    }

    private static int entry(int scheme, String localId, String mappingType) throws Exception {
        // interfaceId is REMOTE_ plus the upper-cased local id: issuetype gives REMOTE_ISSUETYPE.
        return create("mapping-entry/" + scheme + "/entry", "{\"localId\":\"" + localId + "\",\"interfaceId\":\"REMOTE_"
                + localId.toUpperCase() + "\",\"mappingType\":\"" + mappingType + "\"}");
    }

    /** POSTs the record, which must be kept; answers its id. */
    private static int create(String path, String json) throws Exception {
        return new JSONObject(call("POST", path, json)).getInt("id");
    }

    /** POSTs the record, which must be refused with 400; answers the fields' errors. */
    private static JSONObject errors(String path, String json) throws Exception {
        HttpResponse<String> r = Http.send(host, "POST", INTERN + path, "admin", "application/json", json);
        // The body serves as the failure message, so a wrong status shows the server's answer.
        assertEquals(r.body(), 400, r.statusCode());
        return new JSONObject(r.body()).getJSONObject("errors");
    }

    private static String get(String path) throws Exception {
        return call("GET", path, "");
    }

    /** A call as admin with a JSON body, as the pages' scripts make it; it must answer 200. */
    private static String call(String method, String path, String json) throws Exception {
        HttpResponse<String> r = Http.send(host, method, INTERN + path, "admin", "application/json", json);
        // Method, path and body make up the failure message, so a failing call names itself.
        assertEquals(method + " " + path + ": " + r.body(), 200, r.statusCode());
        return r.body();
    }

    private static String ids(JSONArray list, String name) {
        // For elements DIRECT and MAPPED the result is "[DIRECT, MAPPED]", the same shape as
        // List.toString.
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < list.length(); i++) {
            s.append(i == 0 ? "" : ", ").append(list.getJSONObject(i).getString(name));
        }
        return s.append(']').toString();
    }

    private static <T> T dao(Class<T> type) {
        // Beans come from the plugin's own context, which gives the tests its DAOs directly.
        return host.getPlugins().getPlugin(KEY).getContext().getBean(type);
    }
}
