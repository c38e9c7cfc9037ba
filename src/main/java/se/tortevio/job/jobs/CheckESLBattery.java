package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLActionController;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;

/**
 * A scheduled job for checking the battery information of electronic shelf labels.
 */
@Component("CheckESLBattery")
public class CheckESLBattery extends MonitorableScheduledJob {

	private static final Logger log = LogManager.getLogger(CheckESLBattery.class);

	private final PLActionController plActionController;

	/**
	 * Constructor for the job.
	 * @param jobScheduler instance of the job scheduler
	 * @param plRequestQueue instance of the PL request queue
	 * @param plActionController instance of the PL action controller
	 */
	@Autowired
	public CheckESLBattery(JobSchedulerInternal jobScheduler, PLRequestQueue plRequestQueue, PLActionController plActionController) {
		super(jobScheduler, plRequestQueue);
		this.plActionController = plActionController;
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
		// Requests for every linked label are only queued here. RUNNING is returned, so the
		// scheduler skips cleanup and leaves the job executing instead of stopping it.
		addPlRequestsToQueue(jobId, plActionController.getAllLinkedLabels(), PLRequestType.CHECKBATTERY);

		return ExecuteJobStatus.RUNNING;
	}
}
