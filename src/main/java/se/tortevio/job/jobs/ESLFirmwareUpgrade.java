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
 * Scheduled job for upgrading firmware of DM electronic shelf labels.
 */
@Component("ESLFirmwareUpgrade")
public class ESLFirmwareUpgrade extends MonitorableScheduledJob {

	private static final Logger log = LogManager.getLogger(ESLFirmwareUpgrade.class);

	private final DMPLDBManager dmplDBManager;

	/**
	 * Constructor for the job.
	 * @param jobScheduler instance of the job scheduler
	 * @param plRequestQueue instance of the PL request queue
	 * @param dmplDBManager instance of the DM DB manager
	 */
	@Autowired
	public ESLFirmwareUpgrade(JobSchedulerInternal jobScheduler, PLRequestQueue plRequestQueue, DMPLDBManager dmplDBManager) {
		super(jobScheduler, plRequestQueue);
		this.dmplDBManager = dmplDBManager;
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
		// The DM labels returned for firmware upgrade are queued as UPLOAD_FIRMWARE requests.
		// RUNNING is returned, so cleanup is skipped and the scheduler leaves the job executing.
		addPlRequestsToQueue(jobId, dmplDBManager.getAllDmEslsForFWUpgrade(), PLRequestType.UPLOAD_FIRMWARE);

		return ExecuteJobStatus.RUNNING;
	}
}
