/*
 * Checks the plugin's REST info and status answers against licence states, starting a new host in
 * a fresh home for each test. One test uses the host's own licence handling; the other replaces
 * PluginLicenseManager with TestLicenceManager and swaps its licence between requests on the
 * running host. assertStates compares the anonymous /info body, and assertStatus the status,
 * licence name and version in the signed-in JSON answer.
 */
package example;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.net.http.HttpResponse;

import static org.junit.Assert.assertEquals;

/** 002_rest through the host: /info anonymous, /status signed in, for each licence state. */
public class Outlook2JiraRestTest {
    private static final String REST = "/rest/outlook2jira/1.0";

    /**
     * A per-test rule, so each started host gets its own empty home.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void standInHasNoLicence() throws Exception {
        Main host = new Main().port(0).home(home.getRoot()).start();
        try {
            assertEquals("0", Http.get(host, REST + "/info", null).body());
            assertEquals(401, Http.get(host, REST + "/status", null).statusCode());
            assertStatus(host, "0", "NO_LICENSE");
            // The "latest" path reaches the same resource as version 1.0.
            assertEquals(200, Http.get(host, "/rest/outlook2jira/latest/info", null).statusCode());
        } finally {
            host.stop();
        }
    }

    @Test
    public void licenceStates() throws Exception {
        TestLicenceManager licences = new TestLicenceManager();
        // The override replaces the licence manager before the host starts.
        Main host = new Main().port(0).home(home.getRoot()).override(PluginLicenseManager.class, licences).start();
        try {
            licences.licence = null;
            assertStates(host, "0", "0", "NO_LICENSE");
            licences.licence = new TestLicence(null, false);
            assertStates(host, "1", "1", "VALID_LICENSE");
            licences.licence = new TestLicence(null, true);
            assertStates(host, "1", "1", "VALID_LICENSE");
            // The evaluation flag matters only together with an error: an expired full licence
            // still answers info "1" and status "2", an expired evaluation answers "0" for both.
            licences.licence = new TestLicence(LicenseError.EXPIRED, false);
            assertStates(host, "1", "2", "EXPIRED");
            licences.licence = new TestLicence(LicenseError.EXPIRED, true);
            assertStates(host, "0", "0", "EXPIRED");
            licences.licence = new TestLicence(LicenseError.USER_MISMATCH, false);
            assertStates(host, "0", "0", "USER_MISMATCH");
        } finally {
            host.stop();
        }
    }

    private static void assertStates(Main host, String info, String status, String licenseInfo) throws Exception {
        assertEquals(info, Http.get(host, REST + "/info", null).body());
        assertStatus(host, status, licenseInfo);
    }

    private static void assertStatus(Main host, String status, String licenseInfo) throws Exception {
        HttpResponse<String> r = Http.get(host, REST + "/status", "admin");
        assertEquals(200, r.statusCode());
        JsonNode json = new ObjectMapper().readTree(r.body());
        assertEquals(status, json.get("status").getTextValue());
        assertEquals(licenseInfo, json.get("licenseInfo").getTextValue());
        assertEquals("1.6.1", json.get("version").getTextValue());
    }

    /** A licence manager whose licence the test sets. */
    static class TestLicenceManager implements PluginLicenseManager {
        /**
         * Volatile, because the host reads the licence on its request threads while the test
         * thread replaces it.
         */
        volatile PluginLicense licence;

        @Override
        public Option<PluginLicense> getLicense() {
            return Option.option(licence);
        }
    }

    static class TestLicence implements PluginLicense {
        private final LicenseError error;
        private final boolean evaluation;

        TestLicence(LicenseError error, boolean evaluation) {
            this.error = error;
            this.evaluation = evaluation;
        }

        @Override
        public Option<LicenseError> getError() {
            return Option.option(error);
        }

        @Override
        public boolean isEvaluation() {
            return evaluation;
        }

        @Override
        public Option<DateTime> getExpiryDate() {
            // Without an error the expiry lies 30 days ahead, with one it lies a day in the past.
            return Option.some(new DateTime().plusDays(error == null ? 30 : -1));
        }
    }
}
