/*
 * Job monitor for MonitorableScheduledJob batches that reports plain success when allDone is
 * reached.
 */
package se.tortevio.job.jobs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.job.scheduler.JobMonitor;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.util.AsyncJobDoneNotifier;

public class MonitorableScheduledJobMonitor extends JobMonitor {
	private static final Logger log = LogManager.getLogger(MonitorableScheduledJobMonitor.class);

	public MonitorableScheduledJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier) {
		super(asyncJobDoneNotifier);
	}

	@Override
	public void allDone() {
		asyncJobDoneNotifier.done(AsyncJobDoneNotifier.DoneState.OK);
	}
	
	/**
	 * Per-transmission results are ignored, so acknowledgements or their absence do not change the
	 * OK outcome.
	 */
	@Override
	public void transmissionResult(ValidESLBarcode barcode, Subcell subcell, boolean ack) {
	}
}
