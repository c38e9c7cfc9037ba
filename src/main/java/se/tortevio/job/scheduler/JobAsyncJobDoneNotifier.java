/*
 * Bridges asynchronous completion back to the job scheduler: it remembers which scheduled job it
 * belongs to and, when done is called, stops that job with a final status.
 */
package se.tortevio.job.scheduler;

import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;
import se.tortevio.util.AsyncJobDoneNotifier;

/**
 * Ends a scheduled job that finishes after its execute method returned: the job is stopped
 * with the status that the asynchronous work reports.
 */
public class JobAsyncJobDoneNotifier implements AsyncJobDoneNotifier {

	private final JobSchedulerInternal jobScheduler;
	/**
	 * The id handed to stopScheduledJob; it is fixed at construction, so each notifier serves
	 * exactly one scheduled job.
	 */
	private final int scheduledJobId;

	public JobAsyncJobDoneNotifier(JobSchedulerInternal jobScheduler, int scheduledJobId) {
		this.jobScheduler = jobScheduler;
		this.scheduledJobId = scheduledJobId;
	}

	@Override
	public void done(DoneState state) {
		// Only DoneState.OK yields SUCCEEDED; every other state, and null, records FAILED.
		jobScheduler.stopScheduledJob(scheduledJobId,
				state == DoneState.OK ? ScheduledJobRecord.Status.SUCCEEDED : ScheduledJobRecord.Status.FAILED);
	}
}
