/*
 * Scheduled job that queues one set-base-page broadcast request for DM display labels and returns
 * without waiting for it to be sent. It offers no extra parameters and ignores the duration.
 */
package se.tortevio.job.jobs;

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
import se.tortevio.pricerlabel.broadcast.SetBasePageRequestData;
import se.tortevio.pricerlabel.broadcast.SetBasePageTransmissionMode;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePageBroadcast;

@Component(value="RefreshDMScreen")
public class RefreshDMScreen extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(RefreshDMScreen.class);	
	
	@Autowired
	private PLRequestQueue plRequestQueue;
	
	@Override
	public boolean hasDuration() {
		return false;
	}
	
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		// Returns null, and executeJob reads nothing from its parameter map.
		return null;
	}
	
	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMin, Map<String, String> extraParameters) {
		try {
			// The request carries no barcode, only a display type, so it is built as a broadcast
			// to DM labels at batch priority.
			PLRequest plRequest = new PLRequest(PLRequestType.SETBASEPAGE_BROADCAST, TransmissionPriority.JobsBatch, EslDisplayType.DM);
			// Two command data objects are attached in turn: the broadcast data built with true,
			// then the normal set-base-page transmission mode.
			plRequest.setCommandData(new PLRequestTypeDataSetBasePageBroadcast(true));
			plRequest.setCommandData(new SetBasePageRequestData(SetBasePageTransmissionMode.NORMAL_SET_BASE_PAGE));
			plRequestQueue.add(plRequest);
		} catch (Exception e) {
			log.error("E70159 : Error in RefreshDMScreen job",e);
			return ExecuteJobStatus.FAILED;
		}
		// OK only means the request was queued, and delivery results are not tracked here.
		return ExecuteJobStatus.OK;
	}

}
