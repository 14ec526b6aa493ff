/*
 * Runs as a scheduled job that works through stored event tasks. runJob wraps internalRun, which
 * loads all tasks ordered by timestamp and passes each one to handleEventTask. That method looks
 * up the task's handler and deletes the task if the handler is gone. Otherwise it builds a task
 * from the handler's activity pattern, initializes it with the account, the task data and the
 * internal REST call service, and executes it. A successful task is deleted; a false result or an
 * exception puts the account and issue pair on a per-run blacklist, so later tasks for that pair
 * wait for the next run.
 */
package de.galmelin.jira.plugins.sol.scheduler.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import de.galmelin.jira.plugins.sol.ao.SolEventHandler;
import de.galmelin.jira.plugins.sol.ao.SolEventTask;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventHandlerDao;
import de.galmelin.jira.plugins.sol.ao.dao.SolEventTaskDao;
import de.galmelin.jira.plugins.sol.enums.SolActivityPattern;
import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.services.SolInternalRestCallService;
import de.galmelin.jira.plugins.sol.tasks.SolTask;
import de.galmelin.jira.plugins.sol.tasks.SolTaskFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scheduler JobRunner for the event tasks
 * 
 */
@JiraComponent
public class SolEventTaskJobRunner implements JobRunner {

    private static final Logger LOG = LoggerFactory.getLogger(SolEventTaskJobRunner.class);

    /**
     * The key comes from the class name, and the schedule manager uses it in the event job's
     * config.
     */
    public static final JobRunnerKey SOL_EVENT_TASK_JOB_KEY = JobRunnerKey.of(SolEventTaskJobRunner.class.getName());
    private final SolEventHandlerDao solEventHandlerDao;
    private final SolEventTaskDao solEventTaskDao;
    private final SolInternalRestCallService internalRestCallService;

    @Autowired
    public SolEventTaskJobRunner(
        SolEventHandlerDao solEventHandlerDao,
        SolEventTaskDao solEventTaskDao,
        SolInternalRestCallService internalRestCallService) {
        this.solEventHandlerDao = solEventHandlerDao;
        this.solEventTaskDao = solEventTaskDao;
        this.internalRestCallService = internalRestCallService;
        LOG.info("[TWXC]SolEventTaskJobRunner instance created");
    }

    /**
     * Any exception from the run is logged and turned into a failed response rather than thrown
     * on, so the scheduler sees the failure.
     */
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TWXC]SolEventTaskJobRunner started");
            }
            internalRun();
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TWXC]SolEventTaskJobRunner finished");
            }
        } catch (Exception e) {
            LOG.error("[TWXC]SolEventTaskJobRunner failed", e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success(null);
    }

    /**
     * Executes all SolEventTasks ordered by timestamp and removes each task that succeeded.
     * Tasks whose handler no longer exists are removed as well.
     * 
     * The blacklist skips further tasks for an account and issue once a task for them
     * has failed in the same run.
     * 
     * @throws SolException
     *             if an operation fails
     * @throws Exception
     *             for any internal server error
     */
    private void internalRun() throws SolException, Exception {
        // Timestamp order matters together with the blacklist: once an older task for an account
        // and issue fails, newer tasks for that pair are skipped rather than run ahead of it.
        SolEventTask[] allEventTasks = solEventTaskDao.getAllOrderedByTimestamp();
        if (allEventTasks != null && allEventTasks.length > 0) {
            // A new blacklist is made for each run, so a failure only holds back tasks within this
            // run; the next run tries every remaining task again.
            Blacklist blacklist = Blacklist.getInstance();
            for (SolEventTask solEventTask : allEventTasks) {
                handleEventTask(blacklist, solEventTask);
            }
        }
    }

    private void handleEventTask(Blacklist blacklist, SolEventTask solEventTask) throws SolException, Exception {
        int handlerId = solEventTask.getHandlerId();
        long issueId = solEventTask.getIssueId();
        // A null handler means the task can never run, so the task is deleted below.
        SolEventHandler handler = solEventHandlerDao.findById(handlerId);
        if (handler != null) {
            String accountId = handler.getAccountId();
            // Skipped tasks are neither executed nor deleted, so they stay stored for the next
            // run.
            if (!blacklist.isBlacklisted(accountId, issueId)) {
                try {
                    String data = solEventTask.getData();
                    SolActivityPattern activityPattern = handler.getActivityPattern();

                    SolTask task = SolTaskFactory.getTask(activityPattern);
                    LOG.trace("[TWXC]initializing task");
                    task.initialize(accountId, data, internalRestCallService);
                    LOG.trace("[TWXC]executing task");
                    // A false result is handled like an exception: the task stays stored and its
                    // account and issue pair is blacklisted.
                    boolean resultOk = task.execute();
                    if (resultOk) {
                        LOG.trace("[TWXC]removing task");
                        solEventTaskDao.delete(solEventTask);
                    } else {
                        blacklist.add(accountId, issueId);
                    }
                } catch (Exception e) {
                    // Exceptions are caught per task, so one failing task does not stop the loop.
                    // Errors from the handler lookup or from deleting a handler-less task are not
                    // caught here and end the run in runJob.
                    blacklist.add(accountId, issueId);
                    LOG.error("[TWXC]handler: " + handlerId + " failed for issue: " + issueId, e);
                }
            }
        } else {
            solEventTaskDao.delete(solEventTask);
        }
    }

    // BLACKLIST

    private static class Blacklist {

        /**
         * Maps an account id to the issue ids that failed for it in this run. It is created lazily
         * by getInternalMap.
         */
        Map<String, Set<Long>> internalMap;

        public static Blacklist getInstance() {
            return new Blacklist();
        }

        private Map<String, Set<Long>> getInternalMap() {
            if (internalMap == null) {
                internalMap = new HashMap<String, Set<Long>>();
            }
            return internalMap;
        }

        /**
         * Example: add("a", 5) then add("a", 7) gives a mapped to {5, 7}, so isBlacklisted("a", 5)
         * is true and isBlacklisted("b", 5) is false.
         */
        public void add(String accountId, Long issueId) {
            if (!getInternalMap().keySet().contains(accountId)) {
                getInternalMap().put(accountId, new HashSet<Long>());
            }
            getInternalMap().get(accountId).add(issueId);
        }

        public boolean isBlacklisted(String accountId, Long issueId) {
            Set<Long> issueIds = getInternalMap().get(accountId);
            if (issueIds != null) {
                return issueIds.contains(issueId);
            } else {
                return false;
            }
        }

    }

}
