package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in host: Atlassian Scheduler's {@code SchedulerService}. Runs each scheduled job's registered
 * {@link JobRunner} on the job's cron schedule (read by Quartz's {@link CronExpression}) on a small pool of
 * daemon threads; a job without a schedule runs once at once. A job never overlaps itself: its next run is
 * planned when the current one ends. A firing whose runner is not registered is skipped.
 */
@Component
public class CronSchedulerService implements SchedulerService, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(CronSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs are kept only in this map, so every schedule is lost when the host stops, and the
     * JobConfig's run mode is never read; Atlassian Scheduler keeps jobs of its persistent run
     * mode in the database, where they outlast a restart.
     */
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public CronSchedulerService() {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "standin-scheduler-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
        LOG.info("Job runner registered: {}", jobRunnerKey);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
        LOG.info("Job runner unregistered: {}", jobRunnerKey);
    }

    /** Schedules the job, replacing a job of the same id. */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        CronExpression cron = null;
        if (jobConfig.getSchedule() != null) {
            try {
                cron = new CronExpression(jobConfig.getSchedule().getCronExpression());
            } catch (ParseException e) {
                throw new SchedulerServiceException("Invalid cron expression for job " + jobId + ": "
                        + jobConfig.getSchedule().getCronExpression(), e);
            }
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        job.planNext(true);
        LOG.info("Job scheduled: {} {}, next run {}", jobId, jobConfig, job.getNextRunTime());
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
            LOG.info("Job unscheduled: {}", jobId);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    /** Stops every job and the threads; called by the host when it stops. */
    public void shutdown() {
        jobs.values().forEach(Job::cancel);
        jobs.clear();
        executor.shutdownNow();
    }

    @Override
    public void close() {
        shutdown();
    }

    /** A scheduled job: its details, and the task that runs it and plans its next run. */
    private final class Job implements JobDetails, Runnable {
        private final JobId jobId;
        private final JobConfig config;
        private final CronExpression cron;
        private volatile Date nextRunTime;
        private volatile boolean cancelled;
        private ScheduledFuture<?> future;

        Job(JobId jobId, JobConfig config, CronExpression cron) {
            this.jobId = jobId;
            this.config = config;
            this.cron = cron;
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public Date getNextRunTime() {
            return nextRunTime;
        }

        synchronized void planNext(boolean first) {
            if (cancelled || executor.isShutdown()) {
                return;
            }
            Date now = new Date();
            nextRunTime = cron != null ? cron.getNextValidTimeAfter(now) : first ? now : null;
            if (nextRunTime == null) {
                return;
            }
            future = executor.schedule(this, Math.max(0, nextRunTime.getTime() - now.getTime()), TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            cancelled = true;
            nextRunTime = null;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            try {
                if (cancelled) {
                    return;
                }
                JobRunner runner = runners.get(config.getJobRunnerKey());
                if (runner == null) {
                    LOG.warn("Job {} skipped: no job runner registered for {}", jobId, config.getJobRunnerKey());
                    return;
                }
                // The runner gets a request object that implements no method of its own, so
                // nothing about this job (its id, config or start time) reaches it; Atlassian
                // Scheduler's request gives the runner those.
                JobRunnerResponse response = runner.runJob(new JobRunnerRequest() {
                });
                if (response != null && response.getRunOutcome() == JobRunnerResponse.Status.FAILED) {
                    LOG.warn("Job {} failed: {}", jobId, response.getMessage());
                }
            } catch (Throwable t) {
                LOG.error("Job " + jobId + " threw", t);
            } finally {
                planNext(false);
            }
        }
    }
}
