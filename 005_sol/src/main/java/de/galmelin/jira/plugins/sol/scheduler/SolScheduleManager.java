package de.galmelin.jira.plugins.sol.scheduler;

/**
 * Exported service to (de)schedule the sol jobs
 * 
 */
public interface SolScheduleManager {

    /**
     * Schedules the job that executes the pending event tasks
     */
    void scheduleEventTaskJob();

    /**
     *  Unschedules the event task job if it exists
     */
    void unscheduleEventTaskJob();

    /**
     *  Schedules the job that executes the pending operations
     */
    void scheduleOperationTaskJob();
    
    /**
     *  Unschedules the operation task job if it exists
     */
    void unscheduleOperationTaskJob();
    
}
