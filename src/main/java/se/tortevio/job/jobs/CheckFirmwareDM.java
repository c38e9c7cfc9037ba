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
import se.tortevio.pricerlabel.dm.DMPLDBManager;

/**
 * A scheduled job for checking the firmware versions of DM electronic shelf labels.
 */
@Component("CheckFirmwareDM")
public class CheckFirmwareDM extends MonitorableScheduledJob {

	private static final Logger log = LogManager.getLogger(CheckFirmwareDM.class);

	private final DMPLDBManager dmplDBManager;

	/**
	 * Constructor for the job.
	 * @param jobScheduler instance of the job scheduler
	 * @param plRequestQueue instance of the PL request queue
	 * @param dmplDBManager instance of the DM PL DB manager
	 */
	@Autowired
	public CheckFirmwareDM(JobSchedulerInternal jobScheduler, PLRequestQueue plRequestQueue, DMPLDBManager dmplDBManager) {
		super(jobScheduler, plRequestQueue);
		this.dmplDBManager = dmplDBManager;
	}

	@Override
	public boolean hasDuration() {
		return false;
	}

	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		// Null means this job takes no extra parameters.
		return null;
	}

	@Override
	public ExecuteJobStatus executeJob(int jobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		// Requests for all DM labels are only queued here. RUNNING is returned, so cleanup is
		// skipped and the job is not stopped by the scheduler.
		addPlRequestsToQueue(jobId, dmplDBManager.getAllDmEsls(), PLRequestType.CHECK_FIRMWARE);

		return ExecuteJobStatus.RUNNING;
	}
}
