/*
 * Scheduled job that asks the label service to refresh all labels, passing false, and reports
 * FAILED if that call throws. It takes no parameters and no duration.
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

@Component(value="RefreshLinkedESLs")
public class RefreshLinkedESLs extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(RefreshLinkedESLs.class);
	
	@Autowired
	private PricerLabelServiceInternal plSubsystem;
	
	public RefreshLinkedESLs() {	
		super();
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
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMin, Map<String, String> extraParameters) {
		try {
			// The returned status reflects only whether this call threw, not any result per label.
			plSubsystem.refreshAllLabels(false);
		} catch (Exception e) {
			log.error("E70160 : Error in RefreshLinkedESLs job",e);
			return ExecuteJobStatus.FAILED;
		}
		return ExecuteJobStatus.OK;
	}

}
