/*
 * Scheduled job that makes segment labels show one chosen info register for a set time.
 * getExtraParameters lists the registers in use on segment labels as strings. executeJob parses
 * the chosen one, queues a single show-view request carrying the duration and register, then
 * sleeps for that duration so the run spans the whole display period.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.job.SchedulableJob;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;

@Component(value = "ShowView")
public class ShowView extends SchedulableJob {

	private static final Logger log = LogManager.getLogger(ShowView.class);

	public static final String PARAMETER_KEY_INFO_VIEWS = "INFO_VIEWS";

	private final PLRequestQueue plRequestQueue;

	private final ESLConfigurationServiceInternal eslConfigService;

	@Autowired
	public ShowView(PLRequestQueue plRequestQueue, ESLConfigurationServiceInternal eslConfigService) {
		this.plRequestQueue = plRequestQueue;
		this.eslConfigService = eslConfigService;
	}

	@Override
	public boolean hasDuration() {
		return true;
	}

	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		List<String> infoViews = new ArrayList<>();
		// Registers are offered as decimal strings, so 3 becomes "3", which executeJob parses
		// back.
		for (Integer infoView : eslConfigService.getInfoRegistersInUse(EslDisplayType.SEGMENT)) {
			infoViews.add(infoView.toString());
		}
		return new ArrayList<RemoteSchedulableJob.ExtraParameter>(
				Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_INFO_VIEWS, false, infoViews)));

	}

	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMin,
			Map<String, String> extraParameters) {

		try {
			// Byte.parseByte accepts only -128 to 127. A missing or non-numeric value throws, and
			// the catch returns FAILED before anything is queued.
			Byte register = Byte.parseByte(extraParameters.get(PARAMETER_KEY_INFO_VIEWS));
			PLRequest request = new PLRequest(PLRequestType.SHOWVIEW, TransmissionPriority.JobsBatch,
					EslDisplayType.SEGMENT);
			// The duration is sent in seconds using long math, so 5 minutes gives 300.
			request.setCommandData(new PLRequestTypeDataTime(Long.valueOf(durationInMin * 60L)));
			request.setCommandData(new PLRequestTypeDataRegister(register));
			plRequestQueue.add(request);
		} catch (Exception e) {
			log.error("E70161 : Error in ShowView job.", e);
			return ExecuteJobStatus.FAILED;
		}
		try {
			// Waits the same period in milliseconds, so 5 minutes gives 300000. If interrupted,
			// the run is FAILED while the request stays queued.
			Thread.sleep(durationInMin * 60 * 1000);
		} catch (InterruptedException e) {
			log.error("E70174 : Sleep failed", e);
			return ExecuteJobStatus.FAILED;
		}
		return ExecuteJobStatus.OK;
	}
}
