/*
 * Starts one host per class, with a licence manager that reports no licence and counts how often
 * it is read, and checks the plugin's two scheduled jobs and its issue listener from outside. The
 * first test confirms both jobs are scheduled. It then queues one event task and one operation
 * task straight through the plugin's DAOs and polls until the jobs have acted on them. Finally it
 * publishes a plugin-disabling event and expects both jobs to be gone. The second test drives an
 * issue create, update and comment through host services and expects one licence read each and no
 * queued task. Both tests share the host and the counter, so counts are compared against a
 * baseline.
 */
package example;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import de.galmelin.jira.plugins.sol.ao.SolEventTask;
import de.galmelin.jira.plugins.sol.ao.SolOperationTask;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventTaskDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolOperationTaskDao;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.enums.SolEventPattern;
import de.galmelin.jira.plugins.sol.enums.SolOperationPattern;
import de.galmelin.jira.plugins.sol.scheduler.impl.SolEventTaskJobRunner;
import de.galmelin.jira.plugins.sol.scheduler.impl.SolOperationTaskJobRunner;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 005_sol's lifecycle through the host: its enabled event schedules both jobs, which run every 10 s and take
 * their queued tasks, its disabling event unschedules them; issue events reach its listener and stop at the licence.
 */
public class SolLifecycleTest {
    /**
     * The plugin key finds the plugin's own Spring context for its DAOs and names the plugin in
     * the disabling event.
     */
    private static final String KEY = "de.galmelin.jira.plugins.scheduled-operations-layer";
    /**
     * getJobDetails looks jobs up by id, so these ids, the runner class names, must match the ids
     * the plugin schedules under.
     */
    private static final JobId EVENT_JOB = JobId.of(SolEventTaskJobRunner.class.getName());
    private static final JobId OPERATION_JOB = JobId.of(SolOperationTaskJobRunner.class.getName());

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * Static, so the host built in start() and both tests see one instance; its counter keeps
     * rising across tests and is never reset.
     */
    private static final CountingLicenceManager licences = new CountingLicenceManager();
    private static Main host;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the host pick a free port, and the override sends every licence lookup
        // through the counting manager.
        host = new Main().port(0).home(home.getRoot()).override(PluginLicenseManager.class, licences).start();
    }

    @AfterClass
    public static void stop() {
        // If start() threw, host is still null, and stop() must not add a second failure.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void bothJobsRunTheirTasksUntilThePluginIsDisabled() throws Exception {
        SchedulerService scheduler = host.getComponent(SchedulerService.class);
        // A next run time exists only while a job is scheduled, so these two checks show that
        // enabling the plugin scheduled both jobs.
        assertNotNull(scheduler.getJobDetails(EVENT_JOB).getNextRunTime());
        assertNotNull(scheduler.getJobDetails(OPERATION_JOB).getNextRunTime());

        // an event task whose handler is gone is dropped; an operation task without OBJECTKEY fails a trial
        SolEventTaskDao eventTasks = dao(SolEventTaskDao.class);
        SolOperationTaskDao operationTasks = dao(SolOperationTaskDao.class);
        // Handler id 99999 matches no stored handler, so the event job is expected to delete the
        // task; the loop below waits for findById to return null.
        int orphan = eventTasks.create(99999, 10000L, "{}", new Timestamp(System.currentTimeMillis())).getID();
        // The task data carries no OBJECTKEY, so the operation job fails a trial; the loop expects
        // the task to remain, with a trial count above zero.
        int operation = operationTasks.createOperationTask(createAccount(), SolOperationPattern.TRANSITION,
                "{\"eventname\":\"queued-event\",\"attributevalues\":[]}").getID();
        // The 12 s bound covers one 10 s run of each job plus some slack.
        long until = System.currentTimeMillis() + 12_000;
        while (eventTasks.findById(orphan) != null || operationTasks.findById(operation).getTrials() == 0) {
            assertTrue("the jobs did not take their tasks", System.currentTimeMillis() < until);
            Thread.sleep(200);
        }

        // The null checks right after the publish do not wait, so unscheduling must be complete by
        // the time publish returns.
        host.getComponent(EventPublisher.class).publish(new PluginDisablingEvent(host.getPlugins().getPlugin(KEY)));
        assertNull(scheduler.getJobDetails(EVENT_JOB));
        assertNull(scheduler.getJobDetails(OPERATION_JOB));
    }

    @Test
    public void issueEventsStopAtTheLicenceCheck() throws Exception {
        String account = createAccount();
        dao(SolEventHandlerDao.class).createOrUpdate(account, "*", "*", SolEventPattern.ALL, "*",
                SolActivityPattern.CALLBACK, "every-event", "async", "{\"method\":\"POST\",\"path\":\"/callback\"}");
        ApplicationUser admin = host.getComponent(UserManager.class).getUserByName("admin");
        IssueService issues = host.getComponent(IssueService.class);
        // The baseline is read here because plugin startup or the other test may already have read
        // the licence.
        int checks = licences.checks.get();

        // Project 10000 and issue type "1" must exist in the host's data, or validation fails and
        // getIssue has nothing to return.
        MutableIssue issue = issues.create(admin, issues.validateCreate(admin, issues.newIssueInputParameters()
                .setProjectId(10000L).setIssueTypeId("1").setSummary("Event issue"))).getIssue();
        // Each issue event adds exactly one licence read, which shows that the listener reached
        // the check and went no further.
        assertEquals(checks + 1, licences.checks.get());
        issues.update(admin, issues.validateUpdate(admin, issue.getId(),
                issues.newIssueInputParameters().setSummary("Event issue changed")));
        assertEquals(checks + 2, licences.checks.get());
        host.getComponent(CommentManager.class).create(issue, admin, "A comment", true);
        assertEquals(checks + 3, licences.checks.get());
        // The wildcard CALLBACK handler created above would match every event, so zero tasks for
        // the issue shows that the missing licence stopped processing before anything was queued.
        assertEquals(0, dao(SolEventTaskDao.class).findByIssueId(issue.getId()).length);
    }

    /** An active account of admin through the public REST; answers its account id. */
    private static String createAccount() throws Exception {
        // Creates the account as admin through the public REST and reads accountId from the JSON
        // response.
        return new JSONObject(Http.send(host, "POST", "/rest/cwx-sol-rest/1.0/sol/account", "admin",
                "application/json", "{\"userKey\":\"admin\",\"description\":\"Lifecycle\",\"status\":\"ACTIVE\"}")
                .body()).getString("accountId");
    }

    /**
     * The DAOs are beans of the plugin's own context rather than host components, so they are
     * fetched through the plugin.
     */
    private static <T> T dao(Class<T> type) {
        return host.getPlugins().getPlugin(KEY).getContext().getBean(type);
    }

    /** No licence, as the stand-in; counts how often the licence is read. */
    static class CountingLicenceManager implements PluginLicenseManager {
        /**
         * An AtomicInteger keeps the count correct even when getLicense is called from a thread
         * other than the test's.
         */
        final AtomicInteger checks = new AtomicInteger();

        @Override
        public Option<PluginLicense> getLicense() {
            checks.incrementAndGet();
            // Option.none() is the no-licence answer that makes the listener stop at its check.
            return Option.none();
        }
    }
}
