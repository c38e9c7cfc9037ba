package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1.D1PLDBManager;

/**
 * Scheduled jobs for auditing Classic electronic shelf labels.
 */
@Component("ESLAuditClassic")
public class ESLAuditClassic extends MonitorableScheduledJob {

	private static final Logger log = LogManager.getLogger(ESLAuditClassic.class);

	private final D1PLDBManager d1PlDBManager;

	/**
	 * Constructor for the job.
	 * @param jobScheduler instance of the job scheduler
	 * @param plRequestQueue instance of the PL request queue
	 * @param d1PlDBManager instance of the Classic DB manager
	 */
	@Autowired
	public ESLAuditClassic(JobSchedulerInternal jobScheduler, PLRequestQueue plRequestQueue, D1PLDBManager d1PlDBManager) {
		super(jobScheduler, plRequestQueue);
		this.d1PlDBManager = d1PlDBManager;
	}

	@Override
	public boolean hasDuration() {
		return false;
	}

	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		return null;
	}

	@Override
	public ExecuteJobStatus executeJob(int jobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		// The labels returned by getPLsForAuditHeavy are queued as AUDIT_HEAVY requests. RUNNING
		// is returned, so cleanup is skipped and the job stays executing.
		addPlRequestsToQueue(jobId, d1PlDBManager.getPLsForAuditHeavy(), PLRequestType.AUDIT_HEAVY);

		return ExecuteJobStatus.RUNNING;
	}
}
