/*
 * Holds the PLGeneratorRequests waiting for generation in one FIFO bucket per TransmissionPriority
 * and serves them highest bucket first. A producer calls add, which files the request under its
 * PLRequest's priority, publishes the new queue length and releases one semaphore permit. A
 * consumer calls getFirst, which waits for a permit and then removes the head of the first
 * non-empty bucket, scanning priorities in enum declaration order. While a request is queued it
 * points back at this queue, so offerNewPriority can move it to another bucket. addDiagnosticsInfo
 * builds a per-bucket snapshot of the waiting requests.
 */
package se.tortevio.pricerlabel;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoComboRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTResponse;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLGeneratorQueue;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLRequest;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityOwner;

/**
 *  Manages order of priority for PLGeneratorRequests sent for transmission to Frix.
 *  The addition of elements is synchronized against getFirst using a semaphore. This guarantees
 *  that the getFirst method won't block if an element has been added.
 */
@Service("PLGeneratorQueue")
public class PLGeneratorQueueImpl extends PriorityChangeDecider implements PLGeneratorQueue, GeneratesDiagnosticsInfo {
    private static final Logger log = LogManager.getLogger(PLGeneratorQueueImpl.class);

    private final ServerStatusServiceInternal serverStatusService;

    /**
     * LinkedListMultimap keeps insertion order within each key, so every priority bucket is served
     * oldest first; size() counts entries across all buckets.
     */
    private final Multimap<TransmissionPriority, PLGeneratorRequest> prioBuckets = LinkedListMultimap.create();
    /**
     * Starts with no permits; each add releases one and each getFirst takes one, so permits track
     * the number of queued requests.
     */
    private final Semaphore content = new Semaphore(0);

    @Autowired
    public PLGeneratorQueueImpl(final ServerStatusServiceInternal serverStatusService) {
        this.serverStatusService = serverStatusService;
    }

    @Override
    public void add(final PLGeneratorRequest request) {
        synchronized (prioBuckets) {
            // The bucket is chosen from the wrapped PLRequest's priority, so a PLFTResponse is
            // filed under the priority of its originating request.
            final TransmissionPriority prio = request.getPlRequest().getPriority();
            prioBuckets.put(prio, request);
            serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH, (long) prioBuckets.size());
            // Supplier arguments defer building the barcode, type and id strings until debug
            // logging is actually enabled.
            log.debug("D43727 : {} Adding {} {} of prio {} in queue, PLRequest id: {}. Size now: {}",
                    new Supplier[]{
                    () -> request.getPlRequest().getBarcode(),
                    () -> request instanceof PLRequest ? "PLRequest of type:" : "PLFTResponse for type:",
                    () -> request.getPlRequest().getRequestType(),
                    () -> prio,
                    () -> request.getPlRequest().getId(),
                    prioBuckets::size}
            );
            // Registering this queue lets the request offer a new priority while it waits;
            // getFirst clears it again on removal.
            request.setPriorityChangeDecider(this);
        }

        // Signal a waiting consumer that an element is available.
        content.release();
    }

    @Override
    public PLGeneratorRequest getFirst() throws InterruptedException {
        // The permit is taken before the lock, so a blocked consumer never holds prioBuckets and
        // cannot stall add.
        content.acquire();
        synchronized (prioBuckets) {
            // Enum declaration order defines precedence: a request in an earlier-declared priority
            // is always returned before any in a later one, whatever their arrival order.
            for (final TransmissionPriority prio : TransmissionPriority.values()) {
                final Collection<PLGeneratorRequest> requests = prioBuckets.get(prio);
                if (!requests.isEmpty()) {
                    final Iterator<PLGeneratorRequest> iter = requests.iterator();
                    final PLGeneratorRequest request = iter.next();
                    iter.remove();
                    serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.WORK_QUEUE_LENGTH, (long) prioBuckets.size());
                    log.debug("D43728 : {} Getting request of prio {} from queue, PLRequest id: {}. Size now: {}",
                            request.getPlRequest().getBarcode(),
                            request.getPlRequest().getPriority(),
                            request.getPlRequest().getId(),
                            prioBuckets.size()
                    );
                    // Once removed, the request no longer routes priority offers here, so a later
                    // offer cannot re-insert it into a bucket.
                    request.setPriorityChangeDecider(null);
                    return request;
                }
            }
            // Reached only if a permit was acquired while every bucket was empty.
            throw new NoSuchElementException();
        }
    }

    @Override
    public String toString() {
        return "PLGeneratorQueue [size=" + prioBuckets.size() + ']';
    }

    @Override
    public void offerNewPriority(final Object prioritizedObj, final TransmissionPriority prio, final PriorityOwner owner) {
        // Objects other than PLGeneratorRequest are ignored, as only those are stored in the
        // buckets.
        if (!(prioritizedObj instanceof PLGeneratorRequest)) {
            return;
        }
        PLGeneratorRequest prioritized = (PLGeneratorRequest) prioritizedObj;
        synchronized (prioBuckets) {
            // The owner's current priority is used as the key; if the request has already been
            // taken by getFirst, remove returns false and nothing changes.
            if (prioBuckets.remove(owner.getPriority(), prioritizedObj)) {
                log.debug("L44347 : {} Priority Changed. Old/new {}/{}", owner.getBarcode(), owner.getPriority(), prio);
                owner.setPriorityIfHigher(prio);
                // The request is re-added at the tail of the owner's resulting priority bucket,
                // behind requests already waiting there.
                prioBuckets.put(owner.getPriority(), prioritized);
            }
        }
    }

    @Override
    public void addDiagnosticsInfo(DiagnosticsInfo info) {
        try {
            // The semaphore's identity hash serves as an identifier for this queue instance in the
            // diagnostics.
            DiagnosticsInfoPLGeneratorQueue result = new DiagnosticsInfoPLGeneratorQueue(System.identityHashCode(content));
            for (TransmissionPriority prio : TransmissionPriority.values()) {
                List<DiagnosticsInfoComboRequest> diCombos = new ArrayList<>();
                for (PLGeneratorRequest req : prioBuckets.get(prio)) {
                    DiagnosticsInfoPLFTRequest diPlftRequest = null;
                    DiagnosticsInfoPLFTResponse diPlftResponse = null;
                    DiagnosticsInfoPLRequest diPlRequest = null;
                    try {
                        if (req instanceof PLRequest) {
                            diPlRequest = ((PLRequest)req).generateDiagnosticsInfo();
                        } else if (req instanceof PLFTRequest) {
                            diPlftRequest = ((PLFTRequest)req).generateDiagnosticsInfo();
                        } else if (req instanceof PLFTResponse) {
                            diPlftResponse = ((PLFTResponse)req).generateDiagnosticsInfo();
                        } else {
                            // An unknown entry type is thrown here only to be caught below and
                            // recorded as a stack-trace entry, so one odd entry does not abort the
                            // whole snapshot.
                            throw new IllegalStateException("Unexpected type " + req.getClass().toString());
                        }
                        diCombos.add(new DiagnosticsInfoComboRequest(diPlRequest, diPlftRequest, diPlftResponse));
                    } catch (RuntimeException ex) {
                        diCombos.add(new DiagnosticsInfoComboRequest(ExceptionUtils.getFullStackTrace(ex)));
                    }
                }
                // Buckets with no entries are left out of the diagnostics result.
                if (!diCombos.isEmpty()) {
                    result.addPrioBucket(prio, diCombos);
                }
            }
            info.setGeneratorQueue(result);
        } catch (RuntimeException ex) {
            // Any other runtime failure replaces the whole snapshot with its stack trace.
            info.setGeneratorQueue(new DiagnosticsInfoPLGeneratorQueue(ExceptionUtils.getFullStackTrace(ex)));
        }
    }
}
