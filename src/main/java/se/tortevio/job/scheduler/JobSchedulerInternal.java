/*
 * Adds the server-side operations to JobScheduler: initialization, pruning history by age in days,
 * checking whether a job type is running, saving a job, and stopping a job with a final status,
 * which JobAsyncJobDoneNotifier calls.
 */
package se.tortevio.job.scheduler;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord.Status;

public interface JobSchedulerInternal extends JobScheduler {

	void initialize() throws InitializationException;

	void removeOldHistoryRecords(int thresholdInDays);

	boolean isJobTypeRunning(SchedulableJobType jobType);

	void mergeScheduledJob(ScheduledJob scheduledJob);

	void stopScheduledJob(int scheduledJobId, Status status);
}
