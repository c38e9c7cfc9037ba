/*
 * Keeps pending PLRequest objects in per-priority FIFO buckets and hands them out highest priority
 * first to a consumer that blocks until one is available. add files real-time priorities under
 * their own key and every other priority under Update, then releases one semaphore permit.
 * getFirst takes one permit before scanning the buckets in TransmissionPriority declaration order,
 * so the permit count tracks the number of queued requests. Both methods publish the queue length
 * to the server status service while they hold the bucket lock.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequestQueue;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Service("PLRequestQueue")
public class PLRequestQueue implements GeneratesDiagnosticsInfo {

	private static final Logger log = LogManager.getLogger(PLRequestQueue.class);

	public static PLRequestQueue getInstance() {
		return PricerApplicationContextHolder.getBean(PLRequestQueue.class);
	}

	@Autowired
	private ServerStatusServiceInternal serverStatusService;

	/**
	 * LinkedListMultimap keeps insertion order within each key, so each bucket is FIFO; add and
	 * getFirst synchronize on this map.
	 */
	private final Multimap<TransmissionPriority, PLRequest> prioBuckets = LinkedListMultimap.create();
	/**
	 * Starts at zero permits, so getFirst blocks until the first add.
	 */
	private final Semaphore content = new Semaphore(0);

	public void add(PLRequest request) {
		synchronized (prioBuckets) {

			// The bucket is fixed by the priority at insertion; a later priority change on the
			// request does not move it.
			TransmissionPriority prio = request.getPlRequest().getPriority();
			if ( ! prio.isRealTime() )
				prio = TransmissionPriority.Update;

			prioBuckets.put(prio, request);

			serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH, (long) prioBuckets.size());

			log.debug("L44338 : {} Adding PLRequestType: {} of prio {} in queue, PLRequest id: {}. Size now: {}"
					, request.getPlRequest()::getBarcode
					, request.getPlRequest()::getRequestType
					, request.getPlRequest()::getPriority
					, request.getPlRequest()::getId
					, prioBuckets::size);
		}
		// One permit per add, released after the bucket lock is left.
		content.release();
	}

	public PLRequest getFirst() throws InterruptedException {
		content.acquire();	//Thread wait until ready

		synchronized (prioBuckets) {
			// Declaration order decides precedence: the first non-empty bucket in that order
			// supplies the request.
			for (TransmissionPriority prio : TransmissionPriority.values()) {
				Collection<PLRequest> requests = prioBuckets.get(prio);

				if ( ! requests.isEmpty() ) {
					Iterator<PLRequest> iter = requests.iterator();

					PLRequest request = iter.next();
					// Removing through the iterator of the live bucket view also removes the
					// request from the multimap.
					iter.remove();

					serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.QUEUE_LENGTH, (long) prioBuckets.size());

					log.debug("L44339 : {} Getting request of prio {} from queue, PLRequest id: {}. Size now: {}",
							request.getBarcode(), request.getPlRequest().getPriority(), request.getPlRequest().getId(), prioBuckets.size());
					return request;
				}
			}

			// Reached only if a permit was taken while every bucket was empty.
			throw new NoSuchElementException();
		}
	}

	@Override
	public void addDiagnosticsInfo(DiagnosticsInfo info) {
		try {
			DiagnosticsInfoPLRequestQueue result = new DiagnosticsInfoPLRequestQueue(System.identityHashCode(content));

			for (TransmissionPriority prio : TransmissionPriority.values()) {
				List<DiagnosticsInfoPLRequest> diRequests =
						prioBuckets.get(prio).stream().map(PLRequest::generateDiagnosticsInfo).collect(Collectors.toList());
				if ( ! diRequests.isEmpty() ) {
					result.addPrioData(prio, diRequests);
				}
			}
			info.setRequestQueue(result);
		} catch (RuntimeException ex) {
			info.setRequestQueue(new DiagnosticsInfoPLRequestQueue(ExceptionUtils.getFullStackTrace(ex)));
		}
	}
}
