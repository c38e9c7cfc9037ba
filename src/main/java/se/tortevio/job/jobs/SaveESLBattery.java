/*
 * Scheduled job that snoozes labels for its configured duration and then blocks its thread for
 * that same time. The run therefore ends once the snooze period is over.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Component(value="SaveESLBattery")
public class SaveESLBattery extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(SaveESLBattery.class);
	
	@Autowired
	private PricerLabelServiceInternal pricerLabelService;
	
	public SaveESLBattery() {
		super();
	}
	
	@Override
	public boolean hasDuration() {
		return true;
	}
	
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		return null;
	}
	
	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMin, Map<String, String> extraParameters) {
		// Minutes become seconds for the snooze, so 30 gives 1800. durationInMin must be non-null
		// because it is unboxed here.
		pricerLabelService.snoozePLs(durationInMin * 60);
		try {
			// The same period in milliseconds, so 30 gives 1,800,000. An interrupt ends the run as
			// FAILED even though the snooze was already requested.
			Thread.sleep(durationInMin * 60 * 1000);
		} catch (InterruptedException e) {
			log.error("E70204 : Sleep failed",e);
			return ExecuteJobStatus.FAILED;
		}
		return  ExecuteJobStatus.OK;
	}

}
