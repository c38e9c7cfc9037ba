/*
 * Runs one background thread that takes requests from PLRequestQueue in priority order and passes
 * each to PLLifeCycleService.queueInitialRequest. The thread starts after bean construction and is
 * interrupted on bean destruction.
 */
package se.tortevio.pricerlabel;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

@Service("PLRequestQueueWorker")
public class PLRequestQueueWorker implements Runnable {

	private static final Logger log = LogManager.getLogger(PLRequestQueueWorker.class);

	private final PLLifeCycleService lifeCycleService;
	private final PLRequestQueue plRequestQueue;

	private Thread t;

	@Autowired
	public PLRequestQueueWorker(PLLifeCycleService lifeCycleService, PLRequestQueue plRequestQueue) {
		this.lifeCycleService = lifeCycleService;
		this.plRequestQueue = plRequestQueue;
	}

	@PostConstruct
	public void startThread() {
		// Interrupts any earlier thread before replacing it, so at most one worker started here
		// keeps its reference.
		if ( t != null ) {
			t.interrupt();
			t = null;
		}

		t = new Thread(this);
		t.setName("PLRequestQueueWorker");
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	@PreDestroy
	public void deinit() {
		t.interrupt();
	}

	@Override
	public void run() {
		while ( true ) {
			// Reset on each pass so a failure inside getFirst is never reported against the
			// previous request.
			PLRequest plRequest = null;
			try {
				plRequest = plRequestQueue.getFirst();

				lifeCycleService.queueInitialRequest(plRequest);
			} catch (InterruptedException e) {
				log.info("L44340 : Thread interrupted. Returning.");
				return;
			} catch (RuntimeException e) {
			    log.error("L67397 : PL request processing problem at runtime, id: "
                        + (plRequest != null ? plRequest.getBarcode() : null) + "message: " + e.getMessage(), e);

				if ( plRequest != null ) {
					plRequest.callAllCallbacks(ResultCode.ERROR_SERVER_FAILURE, ESLState.FAILED);
				}
			}


		}
	}
}
