/*
 * Scheduled job that hands each run to the operation service's executeOperations. Any exception is
 * logged and turned into a failed job response.
 */
package de.galmelin.jira.plugins.sol.scheduler.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import de.galmelin.jira.plugins.sol.exceptions.SolException;
import de.galmelin.jira.plugins.sol.services.SolOperationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scheduler JobRunner for the operations
 * 
 */
@JiraComponent
public class SolOperationTaskJobRunner implements JobRunner {

    private static final Logger LOG = LoggerFactory.getLogger(SolOperationTaskJobRunner.class);

    /**
     * The key comes from the class name, and the schedule manager uses it in the operation job's
     * config.
     */
    public static final JobRunnerKey SOL_OPERATION_TASK_JOB_KEY = JobRunnerKey.of(SolOperationTaskJobRunner.class.getName());
    private final SolOperationService solOperationService;

    @Autowired
    public SolOperationTaskJobRunner(SolOperationService solOperationService) {
        this.solOperationService = solOperationService;
        LOG.info("[TWXC]SolOperationTaskJobRunner instance created");
    }

    /**
     * Success with no message is returned only when executeOperations finishes without throwing.
     */
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TWXC]SolOperationTaskJobRunner started");
            }
            internalRun();
            if (LOG.isDebugEnabled()) {
                LOG.debug("[TWXC]SolOperationTaskJobRunner finished");
            }
        } catch (Exception e) {
            LOG.error("[TWXC]SolOperationTaskJobRunner failed", e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success(null);
    }

    /**
     * Executes the pending operations.
     * 
     * @throws SolException
     *             if an operation fails
     * @throws Exception
     *             for any internal server error
     */
    private void internalRun() throws SolException, Exception {
        solOperationService.executeOperations();
    }

}
