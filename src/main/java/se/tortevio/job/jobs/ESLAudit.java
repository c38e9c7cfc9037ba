package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;

/**
 * Scheduled job to enable auditing of linked electronic shelf labels in OK state.
 */
@Component("ESLAudit")
public class ESLAudit extends MonitorableScheduledJob {

	private static final Logger log = LogManager.getLogger(ESLAudit.class);

	private final ESLSubsetServiceInternal eslSubsetService;

	/**
	 * Constructor for the job.
	 * @param jobScheduler instance of the job scheduler
	 * @param plRequestQueue instance of the PL request queue
	 * @param eslSubsetService instance of the ESL subset service
	 */
	@Autowired
	public ESLAudit(JobSchedulerInternal jobScheduler, PLRequestQueue plRequestQueue, ESLSubsetServiceInternal eslSubsetService) {
		super(jobScheduler, plRequestQueue);
		this.eslSubsetService = eslSubsetService;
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
		// Only labels in the LINKED_OK_STATE subset are queued for audit. RUNNING is returned, so
		// cleanup is skipped and the scheduler does not stop the job here.
		addPlRequestsToQueue(jobId, eslSubsetService.getSubset(null, ESLSubset.LINKED_OK_STATE, false), PLRequestType.AUDIT);

		return ExecuteJobStatus.RUNNING;
	}
}
