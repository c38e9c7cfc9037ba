/*
 * Runs a timed job that asks the label service to show one chosen page for the job's duration,
 * then sleeps for that same time so the job stays active. The only parameter, PAGE_NUMBER, offers
 * pages 0 to 7.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Component("ShowViewSmartTag")
public class ShowViewSmartTag extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(ShowViewSmartTag.class);

	/**
	 * The same key names the parameter in getExtraParameters and is looked up in executeJob.
	 */
	public static final String PARAMETER_KEY_PAGE_NUMBER = "PAGE_NUMBER";
	
	@Autowired
	private PricerLabelServiceInternal	pricerLabelService;
	
	@Override
	public boolean hasDuration() {
		return true;
	}
	
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		// The keys "0" to "7" are the values that executeJob parses with Byte.parseByte; the
		// display names are for showing only.
		values.put("0", "Page 0");
		values.put("1", "Page 1");
		values.put("2", "Page 2");
		values.put("3", "Page 3");
		values.put("4", "Page 4");
		values.put("5", "Page 5");
		values.put("6", "Page 6");
		values.put("7", "Page 7");
		return new ArrayList<RemoteSchedulableJob.ExtraParameter>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_PAGE_NUMBER, false, values)));
	}
	
	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		try {
			// A missing or non-numeric value throws, is caught below and gives FAILED without
			// sleeping.
			byte pageNumber = Byte.parseByte(extraParameters.get(PARAMETER_KEY_PAGE_NUMBER));
			// The duration is passed in seconds, for example 5 minutes becomes 300.
			pricerLabelService.showTempViewPageforDM(durationInMinutes * 60, pageNumber);
		} catch (Exception e) {
			log.error("E70166 : Error in ShowViewSmartTag job", e);
			return ExecuteJobStatus.FAILED;
		}
		
		try {
			Thread.sleep(durationInMinutes * 60 * 1000);
		} catch (InterruptedException e) {
			log.error("E70177 : Sleep failed", e);
			return ExecuteJobStatus.FAILED;
		}
		
		return ExecuteJobStatus.OK;
	}
}
