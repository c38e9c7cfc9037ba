package se.tortevio.job;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.job.scheduler.frequency.ScheduledJobOnce;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;

/**
 * This abstract class must be subclassed by the classes to enable scheduling of jobs.
 * It contains the basic methods needed to enable support for jobs of different implementations. It is designed to make it easy to extend
 * the supported jobs that should be scheduled, by only having to create a subclass to this class and implement the methods available.
 *
 */
public abstract class SchedulableJob implements Job {

	private static final Logger log = LogManager.getLogger(SchedulableJob.class);

	@Autowired private JobSchedulerInternal jobScheduler;

	/** Status of the execution of the job, as returned by {@link SchedulableJob#executeJob(int, Integer, Map)} */
	public enum ExecuteJobStatus{
		/** Job was successful. */
		OK,
		/** Job failed for some reason. */
		FAILED,
		/** Job is running, and will be completed at a later time. */
		RUNNING;
	}

	/**
	 * Method to determine if the job has a duration option.
	 * @return true if this job need to be given an execution time via the {@link ScheduledJob#setDurationInMinutes(Integer)} method, false otherwise.
	 */
	public abstract boolean hasDuration();

	/**
	 * Method to get extra parameters that should be set when running this job.
	 *
	 * @return list of extra parameters. May be null if there are no extra parameters.
	 * @throws Exception encounters a problem while figuring out parameters.
	 */
	public abstract List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception;

	/**
	 * Method executed by the scheduler when executing this job, and to be implemented by the classes extending this class.
	 * <p>
	 * If the job return any status except {@link ExecuteJobStatus#RUNNING}, the method {@link #safeCleanup(int, Map)}
	 * is called after this method to update internal states after execution of the job.
	 *
	 * @param jobId ID of the job. This ID is a persistent ID in the database.
	 * @param  durationInMinutes the number of minutes this job should run.
	 * @param  extraParameters Map<String, String> of extra parameters configured by the user. They are used to instruct the execution of the job.
	 * @return Status of the job.
	 * @see ExecuteJobStatus
	 */
	public abstract ExecuteJobStatus executeJob(int jobId, Integer durationInMinutes, Map<String, String> extraParameters);

	/**
	 * Utility method used for cleaning up jobs that have given status to the scheduler, thus ensuring the internal states have been updated properly. If the job has
	 * no internal state, the implementation of this method can be left up to the default, which just returns true. If the job does implement internal state, this method
	 * should be overridden.
	 * <p>
	 * Will be called after {@link #executeJob(int, Integer, Map)} if the job status returned was other than
	 * {@link ExecuteJobStatus#RUNNING}.
	 *
	 * @return true if the job executed successfully and was able to do the proper internal cleanup, false otherwise. If this method returns false, the job will be set to FAILED by the scheduler independent of
	 * the status returned by the execute method. True will not affect the result.
	 * @param jobId ID of the job.
	 * @param  extraParameters Map of the extra parameters for this job.
	 */
	public boolean safeCleanup(int jobId, Map<String, String> extraParameters){
		return true;
	}

	/**
	 * Execution of this job by the Quartz scheduler. When executed, the ScheduledJob is marked as executing and merged, and
	 * the scheduled job is stopped afterwards unless it is still running.
	 * <p>
	 * The execution will get a ScheduledJob {@link ScheduledJob} from the job data map using the key "scheduledJob".
	 * <p>
	 * It will call on the {@link #executeJob(int, Integer, Map)} method for the actual execution of the job. This method needs to be overridden by the
	 * class subclassing this.
	 */
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// The job data map must hold a ScheduledJob under the key "scheduledJob". The cast and
		// every later dereference depend on that entry being present and of that type.
		ScheduledJob scheduledJob = (ScheduledJob) jobExecutionContext.getJobDetail().getJobDataMap().get("scheduledJob");

		if (scheduledJob.getExtraParameters() != null) {
			log.info("I70164 : Starting execution of " + scheduledJob.getJobType() + ", with extra parameters: " + scheduledJob.getExtraParameters());
		} else {
			log.info("I70165 : Starting execution of " + scheduledJob.getJobType());
		}
		// The executing flag and the fire times are set before the merge below, so the stored row
		// shows the run in progress. In Quartz, getNextFireTime returns null when the trigger will
		// not fire again.
		scheduledJob.setExecuting(true);
		scheduledJob.setLastRun(jobExecutionContext.getFireTime());
		scheduledJob.setNextRun(jobExecutionContext.getNextFireTime());

		if (scheduledJob instanceof ScheduledJobOnce) {
			// A ScheduledJobOnce is only to be executed once, so it is disabled at this point.
			scheduledJob.setEnabled(false);
		}
		// The merge happens before executeJob, so the in-progress state is persisted even when the
		// job runs long or throws.
		jobScheduler.mergeScheduledJob(scheduledJob); // Will merge execution in progress to DB

		// Starting at FAILED means that if executeJob throws, the status is not RUNNING. Cleanup
		// then still runs, and the job is stopped as failed.
		ExecuteJobStatus executeSucceeded = ExecuteJobStatus.FAILED;
		// Stays false if safeCleanup throws or is skipped, which forces a FAILED record.
		boolean cleanupSucceeded = false;

		try {
			try {
				executeSucceeded = executeJob(scheduledJob.getId(), scheduledJob.getDurationInMinutes(), scheduledJob.getExtraParameters());
			} catch (Exception e) {
				log.warn("W70209 : " + scheduledJob.getJobType() + ".executeJob() failed with an unhandled exception:", e);
			}
		} finally {
			try {
				// A RUNNING job is completed at a later time, so its cleanup is not done here.
				if (executeSucceeded != ExecuteJobStatus.RUNNING) {
					cleanupSucceeded = safeCleanup(scheduledJob.getId(), scheduledJob.getExtraParameters());
				}
			} catch (Exception e) {
				log.warn("W70210 : " + scheduledJob.getJobType() + ".safeCleanup() failed with an unhandled exception:", e);
			}
		}

		// A RUNNING job is left executing; stopScheduledJob is called only for OK or FAILED.
		if (executeSucceeded != ExecuteJobStatus.RUNNING) {
			// SUCCEEDED requires both OK and a successful cleanup. For example, OK with cleanup
			// returning false is recorded as FAILED.
			ScheduledJobRecord.Status status = (executeSucceeded == ExecuteJobStatus.OK && cleanupSucceeded) ? ScheduledJobRecord.Status.SUCCEEDED : ScheduledJobRecord.Status.FAILED;
			jobScheduler.stopScheduledJob(scheduledJob.getId(), status);
		}
	}
}
