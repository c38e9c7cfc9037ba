package se.tortevio.job.scheduler;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.PLLifeCycleDoneCallback;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.util.AsyncJobDoneNotifier;

/**
 * A class that monitors the number of done calls received and check those
 * against the number of done calls expected. If, or when, the number of done
 * calls received match the number of done calls expected, a call back is made
 * to allDone().
 */
public abstract class JobMonitor implements PLLifeCycleDoneCallback {
	private static final Logger log = LogManager.getLogger(JobMonitor.class);
	private long doneCalls = 0;
	/**
	 * Starts at Long.MAX_VALUE so that done calls arriving before setDoneCallsExpected cannot
	 * match it and fire allDone early.
	 */
	private long doneCallsExpected = Long.MAX_VALUE;
	protected final AsyncJobDoneNotifier asyncJobDoneNotifier;
	private boolean jobTerminated = false;

	@Override
	public synchronized void processingDone(PLRequest plRequest, ESLState state) {
		// Once aborted, further done calls are not counted.
		if (jobTerminated) {
			return;
		}
		
		log.debug("L44964 : {} Request processed", plRequest.getBarcode());
		++doneCalls;
		checkForDone();
	}
	
	public synchronized void setDoneCallsExpected(long expected) {
		log.debug("L44965 : Expecting {} done calls", expected);
		doneCallsExpected = expected;
		// Checked here too because the done calls may all have arrived before the count is set.
		// For example, 3 calls received and then 3 expected fires allDone at once.
		checkForDone();
	}
	public synchronized void incExpectedCalls() {
		++doneCallsExpected;
	}
	
	private void checkForDone() {
		// Exact equality means allDone fires only when the counts meet. An expected count set
		// below the calls already received never triggers it.
		if (doneCalls == doneCallsExpected) {
			log.debug("L44966 : All done calls accounted for, calling done processor.");
			allDone();
		}
	}
	
	public synchronized void abortAndFailJob() {
		if (jobTerminated) {
			return;
		}
		log.debug("L45135 : Terminating job.");
		asyncJobDoneNotifier.done(AsyncJobDoneNotifier.DoneState.FAIL);
		
		// Set after notifying. Repeat aborts return early, so FAIL is reported only once.
		jobTerminated = true;
	}
	
	/**
	 * Must implement empty allDone() in subclass if no action is required. 
	 */
	abstract public void allDone();
	
	/**
	 * Must implement empty transmissionResult() in subclass if no action is
	 * required. 
	 */
	abstract public void transmissionResult(ValidESLBarcode barcode, Subcell subcell, boolean success);

	@ConstructorProperties( { "asyncJobDoneNotifier" })
	public JobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier) {
		super();
		this.asyncJobDoneNotifier = asyncJobDoneNotifier;
	}

	public boolean isJobTerminated() {
		return jobTerminated;
	}
}
