/*
 * Base for scheduled jobs that queue one request per label and finish through a job monitor.
 * addPlRequestsToQueue builds a fresh monitor tied to the scheduled job id and registers it as the
 * done callback on each queued request. It then tells the monitor how many calls to expect. The
 * monitor's notifier carries completion back to the job scheduler for that id.
 */
package se.tortevio.job.jobs;

import java.beans.ConstructorProperties;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.scheduler.JobAsyncJobDoneNotifier;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;

public abstract class MonitorableScheduledJob extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(MonitorableScheduledJob.class);
	
    private final JobSchedulerInternal jobScheduler;
    private final PLRequestQueue plRequestQueue;

	/**
	 * Each call returns a new monitor, so a batch must keep using the one instance it received.
	 */
	protected MonitorableScheduledJobMonitor getJobMonitor(int scheduledJobId) {
        JobAsyncJobDoneNotifier doneNotifier = new JobAsyncJobDoneNotifier(jobScheduler, scheduledJobId);
        return new MonitorableScheduledJobMonitor(doneNotifier);
	}

	protected void addPlRequestsToQueue(int scheduledJobId, List<ValidESLBarcode> affectedEslBarcodes,
			PLRequestType plRequestType) {
		MonitorableScheduledJobMonitor jobMonitor = getJobMonitor(scheduledJobId);
        int reqsSent = 0;
        for (ValidESLBarcode barcode : affectedEslBarcodes) {
            // Every request goes out at batch priority, each with the same request type.
            final PLRequest plRequest = new PLRequest(plRequestType, barcode, TransmissionPriority.JobsBatch);
            plRequest.addDoneCallback(jobMonitor);
            plRequestQueue.add(plRequest);
            reqsSent++;
        }
        // The count equals the list size. For example, three barcodes give three queued requests
        // and an expected count of three, while an empty list queues nothing and sets zero.
        jobMonitor.setDoneCallsExpected(reqsSent);
	}

	@ConstructorProperties({"jobScheduler", "plRequestQueue"})
	public MonitorableScheduledJob(JobSchedulerInternal jobScheduler, PLRequestQueue plRequestQueue) {
		this.jobScheduler = jobScheduler;
		this.plRequestQueue = plRequestQueue;
	}

}
