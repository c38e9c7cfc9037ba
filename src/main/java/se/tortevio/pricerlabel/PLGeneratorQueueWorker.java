/*
 * Drains the PLGeneratorQueue on one dispatcher thread and hands each item to a worker pool, where
 * a PLFTResponse goes to the lifecycle service's processResponse and a PLRequest to
 * processRequest. The thread starts after construction and is interrupted on shutdown; an
 * interrupt while blocked in getFirst ends the loop. Runtime failures in dispatch or processing
 * are reported back as a FAILED command state.
 */
package se.tortevio.pricerlabel;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.commons.concurrent.PricerThreadPoolUsage;
import se.tortevio.plframetransmission.response.PLFTResponse;

/**
 * The PL generator queue worker that dispatches PLFTResponse and PLRequest
 * to PL lifecycle service.
 */
@Service("PLGeneratorQueueWorker")
public class PLGeneratorQueueWorker extends PricerThreadPoolUsage implements Runnable {
	private static final Logger log = LogManager.getLogger(PLGeneratorQueueWorker.class);

	private final PLLifeCycleService lifeCycleService;
	private PLGeneratorQueue queue = null;
	private Thread t;

    @Autowired
    public PLGeneratorQueueWorker(final PLLifeCycleService lifeCycleService,
                                  final PLGeneratorQueue queue,
                                  final ConfigInfo configInfo) {
		// The pool size comes from the configured number of response workers.
		super("PLGenQueWorker", configInfo.getNumberResponseWorkers(), 6);
		this.lifeCycleService = lifeCycleService;
		this.queue = queue;
	}

	/**
	 * Starts the thread that dispatches queued requests and responses.
	 */
	@PostConstruct
	public void startThread() {
		// Calling startThread again interrupts the previous dispatcher first, so at most one
		// thread started here keeps consuming.
		if (t != null) {
			t.interrupt();
			t = null;
		}

		t = new Thread(this);
		t.setName("PLGenQueDispatcher");
		t.setPriority(5);
		t.start();
	}

	@PreDestroy
	public void deinit() {
		t.interrupt();
	}

	@Override
	public void run() {
		while (true) {
			PLGeneratorRequest plGeneratorRequest = null;
			try {
				plGeneratorRequest = queue.getFirst();

				if (plGeneratorRequest != null) {
                    executeWorker(new Worker(plGeneratorRequest));
                }
			} catch (final InterruptedException e) {
				// Interruption is the normal shutdown path triggered by deinit.
				log.info("L44335 : PLGeneratorQueueWorker interrupted. Returning.");
				return;
			} catch (final RuntimeException e) {
				log.error("E42322 : Error in PL Response Listener.", e);
				// The request is null when getFirst itself failed, so nothing is reported;
				// otherwise a failure to hand it to the pool marks it FAILED, passing the response
				// along when it is a PLFTResponse.
				if (plGeneratorRequest != null) {
                    lifeCycleService.processRequestResponsePerformed(plGeneratorRequest.getPlRequest(),
							CommandState.FAILED,
							plGeneratorRequest instanceof PLFTResponse ? (PLFTResponse) plGeneratorRequest : null);
				}
			}
		}
	}

	@RequiredArgsConstructor
	private class Worker implements Runnable {
		private final PLGeneratorRequest plGeneratorRequest;

		@Override
		public void run() {
			try {
				if (plGeneratorRequest instanceof PLFTResponse) {
					lifeCycleService.processResponse((PLFTResponse) plGeneratorRequest);
				} else if (plGeneratorRequest instanceof PLRequest) {
					lifeCycleService.processRequest((PLRequest) plGeneratorRequest);
				} else {
					// An item of neither type is only logged; no FAILED state is reported for it.
					log.error("L67388 : Internal error, unexpected instance type: "
							+ plGeneratorRequest.getClass());
				}
			} catch (final RuntimeException e) {
				log.error("L44574 : Runtime exception caught. ", e);
				// Unlike the dispatcher's failure path, this always passes a null response, even
				// when the item was a PLFTResponse.
				lifeCycleService.processRequestResponsePerformed(plGeneratorRequest.getPlRequest(),
						CommandState.FAILED, null);
			}
		}
	}
}
