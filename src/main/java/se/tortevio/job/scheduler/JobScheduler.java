/*
 * Public contract of the job scheduler: schedule, list, look up, remove and trigger jobs
 * identified by an int id, and read the run history. Calls exchange Remote* types, and scheduling
 * operations can surface Quartz SchedulerException to callers.
 */
package se.tortevio.job.scheduler;

import java.util.List;

import org.quartz.SchedulerException;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.jpa.exception.PricerNoResultException;

public interface JobScheduler {

	void shutdown() throws SchedulerException;

	boolean scheduleJob(RemoteScheduledJob remoteScheduledJob) throws SchedulerException;

	/**
	 * Declares a plain Exception, so callers must catch broadly.
	 */
	List<RemoteSchedulableJob> getAllSchedulableJobs() throws Exception;

	List<RemoteScheduledJob> getAllScheduledJobs();

	RemoteScheduledJob getScheduledJob(int scheduledJobId) throws PricerNoResultException;

	void removeScheduledJob(int scheduledJobId) throws SchedulerException;

	void runJobImmediately(int scheduledJobId) throws SchedulerException;

	List<RemoteScheduledJobRecord> getScheduledJobHistory();
}
