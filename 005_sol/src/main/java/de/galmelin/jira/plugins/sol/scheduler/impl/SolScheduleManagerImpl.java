/*
 * Schedules and unschedules the two recurring jobs through the scheduler service. Each job ID is
 * its runner's class name, the same string that runner's JobRunnerKey is built from. Both jobs
 * share one cron schedule and run once per cluster. A job is scheduled only when no job details
 * exist for its ID, and scheduler errors are logged, not thrown. Unscheduling does nothing when
 * the job is absent.
 */
package de.galmelin.jira.plugins.sol.scheduler.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import de.galmelin.jira.plugins.sol.scheduler.SolScheduleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of sol schedule manager.
 * 
 */
@ExportAsService({SolScheduleManager.class})
@JiraComponent
public class SolScheduleManagerImpl implements SolScheduleManager {

    private static final Logger LOG = LoggerFactory.getLogger(SolScheduleManagerImpl.class);
    
    // every 10 seconds
    private static final String CRON_EXPRESSION = "0/10 * * ? * *";
    
    private final SchedulerService schedulerService;

    @Autowired
    public SolScheduleManagerImpl(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    // Calling this again while the job exists leaves the stored job and its config as they are, so
    // a changed schedule only takes effect after the job has been unscheduled.
    @Override
    public void scheduleEventTaskJob() {
        // the config for the jobRunner
        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(SolEventTaskJobRunner.SOL_EVENT_TASK_JOB_KEY)
                .withSchedule(Schedule.forCronExpression(CRON_EXPRESSION))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        LOG.info("[TWXC]Scheduling job: " + jobConfig);

        JobId jobId = generateJobId(SolEventTaskJobRunner.class.getName());
        try {
            // Check, then schedule: an existing job keeps its schedule and is not registered
            // twice.
            JobDetails existing = schedulerService.getJobDetails(jobId);
            if(existing == null) {
                schedulerService.scheduleJob(jobId, jobConfig);
                LOG.info("[TWXC]Successfully scheduled jobId = " + jobId);
            } else {
                LOG.info("[TWXC]Job already exists - jobId = " + jobId);
            }
            // The details are read back after scheduling to log when the job will next run.
            JobDetails checkJobDetails = schedulerService.getJobDetails(jobId);
            LOG.info("[TWXC]Next run: " + checkJobDetails.getNextRunTime());
        } catch (SchedulerServiceException sse) {
            LOG.error("[TWXC]Unable to create schedule for solEventHandler with id '" + jobId + '\'', sse);
        }
    }
    
    @Override
    public void unscheduleEventTaskJob() {
        JobId jobId = generateJobId(SolEventTaskJobRunner.class.getName());
        // A missing job gives null details and the call does nothing.
        JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        if (jobDetails != null) {
            LOG.info("[TWXC]Unscheduling job: " + jobId);
            schedulerService.unscheduleJob(jobDetails.getJobId());
        }
    }

    // Mirrors the event job, using the operation runner's key and ID with the same cron schedule
    // and run mode.
    @Override
    public void scheduleOperationTaskJob() {
        // the config for the jobRunner
        JobConfig jobConfig = JobConfig
                .forJobRunnerKey(SolOperationTaskJobRunner.SOL_OPERATION_TASK_JOB_KEY)
                .withSchedule(Schedule.forCronExpression(CRON_EXPRESSION))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
        LOG.info("[TWXC]Scheduling job: " + jobConfig);

        JobId jobId = generateJobId(SolOperationTaskJobRunner.class.getName());
        try {
            JobDetails existing = schedulerService.getJobDetails(jobId);
            if(existing == null) {
                schedulerService.scheduleJob(jobId, jobConfig);  
                LOG.info("[TWXC]Successfully scheduled jobId = " + jobId);
            } else {
                LOG.info("[TWXC]Job already exists - jobId = " + jobId);
            }
            JobDetails checkJobDetails = schedulerService.getJobDetails(jobId);
            LOG.info("[TWXC]Next run: " + checkJobDetails.getNextRunTime());
        } catch (SchedulerServiceException sse) {
            LOG.error("[TWXC]Unable to create schedule for solEventHandler with id '" + jobId + '\'', sse);
        }
    }
    
    @Override
    public void unscheduleOperationTaskJob() {
        JobId jobId = generateJobId(SolOperationTaskJobRunner.class.getName());
        JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        if (jobDetails != null) {
            LOG.info("[TWXC]Unscheduling job: " + jobId);
            schedulerService.unscheduleJob(jobDetails.getJobId());
        }
    }

    // PRIVATE
    
    private JobId generateJobId(String runnerClassName) {
        // The runner class names differ, so the event and operation jobs get distinct IDs, and
        // repeated calls for one runner always map to the same job.
        return JobId.of(runnerClassName);
    }

}
