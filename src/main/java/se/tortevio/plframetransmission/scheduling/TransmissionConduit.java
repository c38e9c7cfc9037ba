/*
 * Queues transmission requests for one protocol on one subcell and hands the ready ones out in
 * priority order to a transmitting loop. New requests go into an undrained queue. A
 * RequestsIterator moves them into the sorted drained set in batches of five and walks a snapshot
 * of that set, skipping requests whose next frame is not ready yet. A cached
 * TransmissionSchedulingPriority reports the most urgent ready priority and is recounted lazily. A
 * semaphore and two atomic flags let add() and timeOutAllRequests() wake, redirect or stop an
 * iterator that is scanning or sleeping. Every access to the two containers is guarded by
 * requestsLock.
 */
package se.tortevio.plframetransmission.scheduling;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionConduit;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.IFalseAckStats;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PriorityChangeDecider;
import se.tortevio.pricerlabel.request.PriorityOwner;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Registers itself as the priority-change decider of each added request, so priority changes
 * arrive in offerNewPriority while the request is held here.
 */
public class TransmissionConduit extends PriorityChangeDecider {
    private static final Logger log = LogManager.getLogger(TransmissionConduit.class);

    /**
     * Stays null until startHandlingFalseAckState is called; while it is null, drained requests
     * get no false-ack adjustment.
     */
    private IFalseAckStats faStats = null;
    private final ReentrantReadWriteLock faStatsRWL = new ReentrantReadWriteLock();
    private final Lock faStatsR = faStatsRWL.readLock();
    private final Lock faStatsW = faStatsRWL.writeLock();

    /**
     * Requests not yet visible to the iterator; the iterator drains them into drainedRequest, and
     * timeOutAllRequests empties both containers.
     */
    private final TransmissionRequestQueue undrainedRequests = new TransmissionRequestQueue();
    /**
     * Ordered by PLFTRequest's natural ordering; last() is treated as the least important request
     * currently being transmitted.
     */
    private final TreeSet<PLFTRequest> drainedRequest = new TreeSet<>();
    private final ReentrantLock requestsLock = new ReentrantLock();
    /**
     * Starts with no permits; each add() releases one, which cuts short the timed tryAcquire in
     * RequestsIterator.hasNext. Stale permits are discarded with drainPermits before each scan.
     */
    private final Semaphore newRequestsAddedDuringSleep = new Semaphore(0);
    /**
     * Set once by timeOutAllRequests and consumed by the next hasNext, which then returns false;
     * the compareAndSet in timeOutAllRequests ignores repeat calls until that happens.
     */
    private final AtomicBoolean fcInterrupt = new AtomicBoolean(false);
    /**
     * Raised by add() when a request compares below currentLeastPrioTransmission; the iterator
     * clears it and drains the undrained queue up to drainToPrio before scanning.
     */
    private final AtomicBoolean fcAddHigherRequests = new AtomicBoolean(false);
    /**
     * NeverTransmit means nothing is drained; set from drainedRequest.last() in setupIterator and
     * remove().
     */
    private volatile TransmissionPriority currentLeastPrioTransmission = TransmissionPriority.NeverTransmit;
    private volatile TransmissionPriority drainToPrio = TransmissionPriority.NeverTransmit;

    private final ProtocolSpecification protocol;
    private final Subcell subcell;
    private final BasestationTypes bsType;
    /**
     * Volatile so getCurrentTransmittingQueue can read it without the lock; getPrioNonLocking
     * replaces the whole object when a full recount is flagged.
     */
    private volatile TransmissionSchedulingPriority priority = new TransmissionSchedulingPriority();
    private final Frame stopWakeupFrame;
    /**
     * Last wakeup duration from getWakeupFrames; ready times are shifted earlier by this amount
     * when deciding priority and when to sleep.
     */
    private int totalWakeupTime = 0;

    public TransmissionConduit(ProtocolSpecification protocol, Subcell subcell) {
        this.protocol = protocol;
        this.subcell = subcell;
        this.bsType = subcell.getBasestation().getType().getBsType();
        this.stopWakeupFrame = WakeUpFrameGenerator.getStopWakeUpFrame(protocol);
    }

    /**
     * Each call creates a fresh iterator with its own snapshot. The flags and semaphore it reads
     * are shared with this conduit, so concurrent iterators would consume each other's signals.
     */
    public RequestsIterator getRequestsIterator() {
        return new RequestsIterator();
    }

    public Priority getPrio() {
        requestsLock.lock();
        try {
            return getPrioNonLocking();
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Caller must hold requestsLock, except generateDiagnosticsInfo, which catches failures
     * instead. Only recounts when flagged. It scans the drained set first and stops at the first
     * ready request. It then scans the undrained queue and stops as soon as a request compares at
     * or above the priority already found, because what follows cannot be more urgent. Requests
     * not yet ready only record a recalculation time via considerForPriority.
     */
    private Priority getPrioNonLocking() {
        if (priority.fullRecountNeeded()) {
            priority = new TransmissionSchedulingPriority();
            for (PLFTRequest plftRequest : drainedRequest) {
                if (considerForPriority(plftRequest)) {
                    break; // get out of loop as we don't need to look at lower priorities
                }
            }
            for (PLFTRequest plftRequest : undrainedRequests) {
                if (plftRequest.getPlRequest().getPriority().compareTo(priority.getPrio()) >= 0 || considerForPriority(plftRequest)) {
                    break; // get out of loop as we don't need to look at lower priorities
                }
            }
        }
        // A Priority with needsTransmission false still carries the recalculation time, so a
        // caller knows when to ask again.
        boolean needsTransmission = priority.getPrio() != TransmissionPriority.NeverTransmit;
        Priority result = new Priority(needsTransmission, priority.getPrio(), priority.getRecalcAt());
        log.trace("L44382 : Conduit {} reports prio: {}", this, result);
        return result;
    }

    @Override
    public void offerNewPriority(Object prioritizedObj, TransmissionPriority prio, PriorityOwner owner) {
        if (!(prioritizedObj instanceof PLFTRequest)) {
            return;
        }
        PLFTRequest prioritized = (PLFTRequest) prioritizedObj;
        requestsLock.lock();
        try {
            if (undrainedRequests.contains(prioritized)) {
                undrainedRequests.remove(prioritized);
                owner.setPriorityIfHigher(prio);
                undrainedRequests.add(prioritized);
                priority.requireFullRecount();
            } else if (drainedRequest.contains(prioritized)) {
                drainedRequest.remove(prioritized);
                owner.setPriorityIfHigher(prio);
                drainedRequest.add(prioritized);
                priority.requireFullRecount();
            }
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Rejected requests are never queued and never get this conduit as their decider.
     */
    public void add(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        // Checked before taking the lock, so the state may change between this check and the
        // insert.
        if (!plftRequest.getStateSnapshot().needsFurtherTransmissionProcessing()) {
            log.debug("L44282 : {} Trying to add PLFTRequest id: {} which does not need further processing, failing request.",
                    plftRequest.getBarcode(), plftRequest.getId());
            throw new TransmissionRequestAddException("Trying to add PLFTRequest which does not need further processing, failing request.");
        }
        requestsLock.lock();
        try {
            undrainedRequests.add(plftRequest);
            adjustPrioOnAdd(plftRequest);
            log.debug("L44269 : {} PLFTRequest id: {} added to conduit {}/{}, priority: {}.", plftRequest.getBarcode(),
                    plftRequest.getId(), subcell.getSubcellId(), protocol.toString(), plftRequest.getPlRequest().getPriority());
            TransmissionPriority prio = plftRequest.getPlRequest().getPriority();
            // Only matters while something is drained; for example, if the least drained request
            // has priority P and the new one compares below P, the iterator is told to pull it
            // forward at its next hasNext rather than wait for the drained set to run out.
            if (currentLeastPrioTransmission != TransmissionPriority.NeverTransmit &&
                    prio.compareTo(currentLeastPrioTransmission) < 0) {
                if (prio.compareTo(drainToPrio) > 0) {
                    drainToPrio = prio;
                }
                log.debug("L44360 : {} Request more important than current least. Request prio: {}, least: {}",
                        plftRequest.getBarcode(), plftRequest.getPlRequest().getPriority(), currentLeastPrioTransmission);
                fcAddHigherRequests.set(true);
            }
            // Wakes an iterator sleeping in hasNext so it rescans immediately instead of waiting
            // out its timeout.
            newRequestsAddedDuringSleep.release();
            plftRequest.setPriorityChangeDecider(this);
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Detaches the decider first so no priority change for this request reaches offerNewPriority
     * once it is out of both containers.
     */
    public void remove(PLFTRequest plftRequest) {
        requestsLock.lock();
        try {
            plftRequest.setPriorityChangeDecider(null);
            log.debug("L44265 : {} PLFTRequest id: {} removed from conduit.", plftRequest.getBarcode(), plftRequest.getId());
            boolean removed = drainedRequest.remove(plftRequest);
            if (!removed) {
                undrainedRequests.remove(plftRequest);
            }
            // The least priority is recomputed here because the removed request may have been
            // drainedRequest.last().
            if (drainedRequest.isEmpty()) {
                currentLeastPrioTransmission = TransmissionPriority.NeverTransmit;
            } else {
                currentLeastPrioTransmission = drainedRequest.last().getPlRequest().getPriority();
            }
            adjustPrioOnRemove(plftRequest);
        } finally {
            requestsLock.unlock();
        }
    }

    public void priorityRecountNeeded() {
        requestsLock.lock();
        try {
            priority.requireFullRecount();
        } finally {
            requestsLock.unlock();
        }

    }

    /**
     * A removed request that compares above the cached priority could not have set it, so nothing
     * changes. Otherwise it may have been the request that set it, so a full recount is flagged.
     * The lock is reentrant, so calling this from remove() while already holding it is fine.
     */
    private void adjustPrioOnRemove(PLFTRequest plftRequest) {
        requestsLock.lock();
        try {
            if (priority.fullRecountNeeded() || plftRequest.getPlRequest().getPriority().compareTo(priority.getPrio()) > 0) {
                return;
            } else {
                priority.requireFullRecount();
            }
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Only a request that compares below the cached priority can improve it. In that case
     * considerForPriority updates the cache directly without a full recount. When a recount is
     * already pending, the next getPrio handles the new request anyway.
     */
    private void adjustPrioOnAdd(PLFTRequest plftRequest) {
        requestsLock.lock();
        try {
            if (priority.fullRecountNeeded()
                    || plftRequest.getPlRequest().getPriority().compareTo(priority.getPrio()) >= 0) {
                return;
            } else {
                considerForPriority(plftRequest);
            }
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Returns true only when the request set the priority, which tells the caller's loop to stop.
     * Finished requests return false so scanning continues. Example: with totalWakeupTime 2000 and
     * the frame ready at now+1500, the adjusted time is now-500, so the priority is set. With the
     * frame ready at now+3000, only a recalculation at now+1000 is recorded.
     */
    private boolean considerForPriority(PLFTRequest plftRequest) {
        PLFTRequestData.FrameReadyState readyState = plftRequest.getData(bsType)
                .isNextFrameReady(System.currentTimeMillis());
        if (readyState.isProcessingComplete()) {
            return false;
        }
        if (readyState.isReady() || adjustWhenReadyForWakeUp(readyState.getWhenReady()) < System.currentTimeMillis()) {
            priority.setPrio(plftRequest.getPlRequest().getPriority());
            return true;
        } else {
            priority.setRecalc(adjustWhenReadyForWakeUp(readyState.getWhenReady()), plftRequest.getPlRequest().getPriority());
            return false;
        }
    }

    private long adjustWhenReadyForWakeUp(long whenReady) {
        return whenReady - totalWakeupTime;
    }

    /**
     * The write lock pairs with the read lock in adjustForFalseAcks; only requests drained after
     * this call are adjusted.
     */
    public void startHandlingFalseAckState(IFalseAckStats stats) {
        faStatsW.lock();
        try {
            faStats = stats;
        } finally {
            faStatsW.unlock();
        }
        log.debug("D26426 : Start handling false acks in TC.");
    }

    public long getQueueSize() {
        requestsLock.lock();
        try {
            return undrainedRequests.size() + drainedRequest.size();
        } finally {
            requestsLock.unlock();
        }
    }

    public boolean hasRequestsInQueues() {
        requestsLock.lock();
        try {
            return !undrainedRequests.isEmpty() || !drainedRequest.isEmpty();
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Reads the cached value without locking or recounting, so it can be stale until getPrio runs.
     */
    public TransmissionPriority getCurrentTransmittingQueue() {
        return priority.getPrio();
    }

    @Override
    public String toString() {
        return "TransmissionConduit [" +
                "protocol=" + StringUtils.rightPad(protocol.name() + ",", 14) +
                " subcellid=" + subcell.getSubcellId() +
                ']';
    }

    /**
     * Both containers are emptied under the lock, and the requests are timed out after it is
     * released. The set flag makes the iterator's next hasNext return false, ending the current
     * transmission round.
     */
    public void timeOutAllRequests() {
        if (!fcInterrupt.compareAndSet(false, true)) {
            return; // Already flow controlled;
        }
        ArrayList<PLFTRequest> tmp;
        requestsLock.lock();
        try {
            if (log.isDebugEnabled() && (!undrainedRequests.isEmpty() || !drainedRequest.isEmpty())) {
                log.debug("L67117 : Faulty Basestation {} found. Aging all contained requests.", subcell.getBasestation().getName());
            }
            tmp = new ArrayList<>();
            undrainedRequests.drainTo(tmp);
            tmp.addAll(drainedRequest);
            drainedRequest.clear();
        } finally {
            requestsLock.unlock();
        }
        tmp.forEach(r -> r.getData(bsType).timeOutRequest());
    }

    /**
     * Only the undrained queue is checked, and an empty queue yields true.
     */
    public boolean conduitContainsOnly(EnumSet<TransmissionPriority> priorities) {
        requestsLock.lock();
        try {
            for (PLFTRequest undrainedRequest : undrainedRequests) {
                if (!priorities.contains(undrainedRequest.getPlRequest().getPriority())) {
                    return false;
                }
            }
            return true;
        } finally {
            requestsLock.unlock();
        }
    }

    /**
     * Applies the same NACK to matching requests in both containers, undrained first.
     */
    public void forceNackFor(final boolean allBroadCasts, final Set<PLRequestType> requestTypes) {
        requestsLock.lock();
        try {
            removeCheck(undrainedRequests.iterator(), allBroadCasts, requestTypes);
            removeCheck(drainedRequest.iterator(), allBroadCasts, requestTypes);
        } finally {
            requestsLock.unlock();
        }
    }

    public void forceNack() {
        requestsLock.lock();
        try {
            removeCheck(undrainedRequests.iterator());
            removeCheck(drainedRequest.iterator());
        } finally {
            requestsLock.unlock();
        }
    }

    private void removeCheck(final Iterator<PLFTRequest> iter,
                             final boolean allBroadCasts, final Set<PLRequestType> requestTypes) {
        while (iter.hasNext()) {
            PLFTRequest plftRequest = iter.next();
            // Parsed as (allBroadCasts and broadcast barcode) or type listed, so a listed type
            // matches even when allBroadCasts is false.
            if (allBroadCasts && plftRequest.getBarcode().isBroadcastESL() ||
                    requestTypes.contains(plftRequest.getPLRequestType())) {
                removeCheck(iter, plftRequest);
            }
        }
    }

    private void removeCheck(Iterator<PLFTRequest> iter) {
        while (iter.hasNext()) {
            PLFTRequest plftRequest = iter.next();
            removeCheck(iter, plftRequest);
        }
    }

    /**
     * The action runs only if the request's state passes processResponse under the request's own
     * lock. In that case it is marked TIMED_OUT, NACKed and removed through the iterator. A
     * request that fails the check, or that throws, stays in its container; the exception is only
     * logged at debug level.
     */
    private void removeCheck(Iterator<PLFTRequest> iter, PLFTRequest plftRequest) {
        try {
            if (plftRequest.getStateAndExecuteLocked(PLFTRequestState::processResponse, () -> {
                plftRequest.setStateOverwriteLocked(PLFTRequestState.TIMED_OUT);
                plftRequest.sendNACKResponse();
            }).isExecuted()) {
                iter.remove();
            }
        } catch (Exception e) {
            log.debug("L44415 : {} Should never happen!", plftRequest.getBarcode());
        }
    }

    /**
     * Does not take requestsLock. Any RuntimeException from the priority calculation becomes a
     * placeholder priority with the stack trace attached, and a failure while building the report
     * returns a report holding only the trace. The identity hash codes identify the lock and
     * semaphore instances in the output.
     */
    public DiagnosticsInfoTransmissionConduit generateDiagnosticsInfo() {
        String errorInfo = null;
        Priority prio;
        try {
            prio = getPrioNonLocking();
        } catch (RuntimeException ex) {
            prio = new Priority(false, TransmissionPriority.NeverTransmit, -1L);
            errorInfo = ExceptionUtils.getStackTrace(ex);
        }
        try {
            DiagnosticsInfoTransmissionConduit result = new DiagnosticsInfoTransmissionConduit(protocol.toString(),
                    System.identityHashCode(faStatsRWL), System.identityHashCode(faStatsR),
                    System.identityHashCode(faStatsW), System.identityHashCode(requestsLock),
                    System.identityHashCode(newRequestsAddedDuringSleep), fcInterrupt.get(), fcAddHigherRequests.get(),
                    currentLeastPrioTransmission, drainToPrio, prio.isNeedsTransmission(), prio.getPrio(),
                    new DiagnosticsInfoTime(prio.getNeedsRecalcAt()));
            result.setPrioErrorInfo(errorInfo);
            drainedRequest.forEach(r -> result.addDrainedRequest(r.generateDiagnosticsInfo()));
            result.setUndrainedRequests(undrainedRequests.generateDiagnosticsInfo());
            return result;
        } catch (RuntimeException ex) {
            return new DiagnosticsInfoTransmissionConduit(ExceptionUtils.getFullStackTrace(ex));
        }
    }

    /**
     * A real-time flash-LED-on request waiting in the undrained queue switches the wakeup from
     * broadcast to addressed. Either path overwrites totalWakeupTime, which then shifts every
     * later readiness decision.
     */
    public List<Frame> getWakeupFrames() {
        Optional<PLRequest> realTimeFlashLedOnRequest = undrainedRequests.getFirstRealTimeFlashLedOnRequest();
        return realTimeFlashLedOnRequest.isPresent() ?
                getFlashLedWakeupFrames(realTimeFlashLedOnRequest.get()) :
                getRegularWakeupFrames();
    }

    public List<Frame> getRegularWakeupFrames() {
        log.debug("A45677 : Generating frames for regular broadcast wakeup");
        WakeupFrames wakeupFrames = WakeUpFrameGenerator.getWakeupFrames(protocol,
                ValidESLBarcode.getBroadcastBarcode(),
                new WakeUpSpecification(WakeUpFrameGenerator.WakeupType.REGULAR, null));
        totalWakeupTime = wakeupFrames.getWakeUpTime();
        return wakeupFrames.frames;
    }

    public List<Frame> getFlashLedWakeupFrames(PLRequest plRequest) {
        ValidESLBarcode barcode = plRequest.getBarcode();
        log.debug("A45678 : {} Generating frames for addressed realtime flash wakeup", barcode);
        PLRequestTypeDataLED commandData = plRequest.getCommandData(PLRequestTypeDataLED.class);
        // The request's strong-LED setting picks the LED mode. The label's WAKEUP_WITH_FLASH
        // feature picks whether the flash happens during the wakeup or after it.
        final FlashLedStatsJob.LedMode ledMode = commandData.isStrongLed() ? FlashLedStatsJob.LedMode.STRONG : FlashLedStatsJob.LedMode.WEAK;
        WakeUpSpecification wakeupSpecification = new WakeUpSpecification(
                plRequest.hasEslFeature(EslFeature.WAKEUP_WITH_FLASH, barcode) ?
                WakeUpFrameGenerator.WakeupType.FLASH_DURING_WAKEUP :
                WakeUpFrameGenerator.WakeupType.FLASH_AFTER_WAKEUP, ledMode);
        WakeupFrames wakeupFrames = WakeUpFrameGenerator.getWakeupFrames(protocol,
                barcode, wakeupSpecification);
        // Stats record the flash as starting at now plus the generator's flash delay, using the
        // generator's flash duration.
        commandData.addWakeUpFlashStats(plRequest, ledMode,
                wakeupFrames.getFlashDuration(), System.currentTimeMillis() + wakeupFrames.getFlashDelay());
        totalWakeupTime = wakeupFrames.getWakeUpTime();
        return wakeupFrames.frames;
    }

    public ProtocolSpecification getProtocol() {
        return protocol;
    }

    public Subcell getSubcell() {
        return subcell;
    }

    public Frame getStopWakeupFrame() {
        return stopWakeupFrame;
    }

    public int getTotalWakeupTime() {
        return totalWakeupTime;
    }

    /**
     * Immutable snapshot returned by getPrio; needsRecalcAt is the epoch-millisecond time at which
     * a not-yet-ready request may change the result.
     */
    public static class Priority {
        private final boolean needsTransmission;
        private final TransmissionPriority prio;
        private final long needsRecalcAt;

        @ConstructorProperties({"needsTransmission", "prio", "needsRecalcAt"})
        public Priority(boolean needsTransmission, TransmissionPriority prio, long needsRecalcAt) {
            this.needsTransmission = needsTransmission;
            this.prio = prio;
            this.needsRecalcAt = needsRecalcAt;
        }

        public boolean isNeedsTransmission() {
            return needsTransmission;
        }

        public TransmissionPriority getPrio() {
            return prio;
        }

        public long getNeedsRecalcAt() {
            return needsRecalcAt;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Priority)) {
                return false;
            }
            Priority other = (Priority) o;
            // canEqual lets a subclass that overrides it refuse equality with a plain Priority,
            // keeping equals symmetric.
            if (!other.canEqual(this)) {
                return false;
            }
            if (isNeedsTransmission() != other.isNeedsTransmission()) {
                return false;
            }
            Object thisPrio = getPrio();
            Object otherPrio = other.getPrio();
            if (thisPrio == null ? otherPrio != null : !thisPrio.equals(otherPrio)) {
                return false;
            }
            return getNeedsRecalcAt() == other.getNeedsRecalcAt();
        }

        protected boolean canEqual(Object other) {
            return other instanceof Priority;
        }

        @Override
        public int hashCode() {
            // Mixes the three fields with multiplier 59, using 79/97 for true/false, 43 for a null
            // prio, and the long folded to int by XOR of its high and low halves, so equal objects
            // hash alike.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (isNeedsTransmission() ? 79 : 97);
            Object prioValue = getPrio();
            result = result * PRIME + (prioValue == null ? 43 : prioValue.hashCode());
            long recalcAt = getNeedsRecalcAt();
            result = result * PRIME + (int) (recalcAt >>> 32 ^ recalcAt);
            return result;
        }

        @Override
        public String toString() {
            return "Priority{" +
                    "needsTransmission=" + StringUtils.rightPad("" + needsTransmission + ",", 6) +
                    " prio=" + prio +
                    ", needsRecalcAt=" + new Date(needsRecalcAt) + "/" + needsRecalcAt +
                    '}';
        }
    }

    /**
     * Not thread-safe on its own; one transmitting thread is expected to alternate hasNext and
     * next. It walks a copy of drainedRequest, so adds and removes during iteration do not disturb
     * it.
     */
    public class RequestsIterator implements Iterator<PLFTRequest> {
        /**
         * Batch size for moving requests from the undrained queue into the drained set.
         */
        private static final int drainStep = 5;
        private PeekingIterator<PLFTRequest> iter;
        private List<PLFTRequest> drainedRequestsCopy;
        /**
         * Earliest ready time seen among requests that are not ready yet, Long.MAX_VALUE when
         * none. It decides both when the scan restarts and how long hasNext sleeps.
         */
        private long nextTimeForMoreImportant;
        private PLFTRequest lastRequest;

        private RequestsIterator() {
            setupIterator();
        }

        @Override
        public boolean hasNext() {
            if (fcInterrupt.compareAndSet(true, false)) {
                return false;
            }
            if (fcAddHigherRequests.compareAndSet(true, false)) {
                log.debug("L44310 : Higher Prio request added, draining to prio: {}", drainToPrio);
                requestsLock.lock();
                try {
                    drainToPrio();
                } finally {
                    requestsLock.unlock();
                }
            }
            long now = System.currentTimeMillis();
            // Once a not-yet-ready request's time has passed, restarting from the top lets more
            // important requests go before the rest of the snapshot.
            if (nextTimeForMoreImportant < now) {
                requestsLock.lock();
                try {
                    log.debug("L44311 : Higher prio requests is ready, reset iterator.");
                    setupIterator();
                    return true; // set iterator to beginning
                } finally {
                    requestsLock.unlock();
                }
            }
            // The request just handed out may need another frame; its ready time becomes the next
            // reset point so it is picked up again promptly.
            if (lastRequest != null) {
                PLFTRequestData.FrameReadyState readyState = lastRequest.getData(bsType)
                        .isNextFrameReady(now);
                if (!readyState.isProcessingComplete()) {
                    log.debug("L44322 : {} Last request still needs more processing at {}.",
                            lastRequest.getBarcode(),
                            DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(readyState.getWhenReady())));
                    nextTimeForMoreImportant = readyState.getWhenReady();
                }
            }
            // Permits from adds that happened before this scan are discarded, since the scan and
            // drain below already see those requests.
            newRequestsAddedDuringSleep.drainPermits();
            while (true) {
                if (iter.hasNext()) {
                    PLFTRequest plftRequest = iter.peek();
                    PLFTRequestData.FrameReadyState readyState = plftRequest.getData(bsType)
                            .isNextFrameReady(now);
                    if (!readyState.isProcessingComplete()) {
                        if (readyState.isReady()) {
                            log.debug("L44312 : {} Is ready, set pointer for transmission collector",
                                    plftRequest.getBarcode());
                            return true;
                        } else if (readyState.getWhenReady() < nextTimeForMoreImportant) {
                            log.debug("L44313 : {} Ready at (will reset pointer at) {}", plftRequest.getBarcode(),
                                    DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(readyState.getWhenReady())));
                            nextTimeForMoreImportant = readyState.getWhenReady();
                        }
                    }
                    // Finished and not-yet-ready requests are both skipped.
                    iter.next();
                    continue;
                }
                requestsLock.lock(); // locked needed to safeguard from concurrency with other undrainedRequests-stuff
                try {
                    if (!undrainedRequests.isEmpty()) {
                        log.debug("L44314 : Still undrained requests, draining.");
                        // Draining rebuilds the snapshot and resets nextTimeForMoreImportant, so
                        // the scan restarts from the most important drained request. The loop ends
                        // only when the snapshot is exhausted and nothing is left undrained.
                        drain();
                    }
                } finally {
                    requestsLock.unlock();
                }
                if (!iter.hasNext()) {
                    break;
                }
            }
            //if we have no frame ready to send, wait until we have or until client request is added.
            now = System.currentTimeMillis();
            // Sleeps only when the next ready time minus the wakeup time has passed. For example,
            // with wakeup 2000 ms and ready at now+1500, it waits up to 1500 ms, or until add()
            // releases a permit. With nothing pending the time is Long.MAX_VALUE, so false is
            // returned. A negative wait makes tryAcquire return at once.
            if (adjustWhenReadyForWakeUp(nextTimeForMoreImportant) < now) {
                try {
                    log.debug("L44306 : Next time to transmit is {}, sleeping on semaphore until then: {}ms.",
                            DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(nextTimeForMoreImportant)),
                            nextTimeForMoreImportant - now);
                    newRequestsAddedDuringSleep.tryAcquire(nextTimeForMoreImportant - now, TimeUnit.MILLISECONDS);
                    setupIterator();
                } catch (InterruptedException e) {
                    log.debug("L44307 : Interrupted, returning false, no more requests.");
                    return false;
                }
                log.debug("L44308 : Next request is ready for collection.");
                return true;
            } else {
                log.trace("L44309 : No more ready requests to transmit from {}.", TransmissionConduit.this.toString());
                return false;
            }
        }

        @Override
        public PLFTRequest next() {
            if (!iter.hasNext()) {
                throw new NoMoreRequests("Frame that was earlier available is no longer available.");
            }
            lastRequest = iter.next();
            return lastRequest;
        }

        /**
         * Resets the scan state and recomputes currentLeastPrioTransmission from the drained set;
         * called after every drain and reset.
         */
        private void setupIterator() {
            requestsLock.lock(); // locked needed to safeguard from concurrency with other undrainedRequests-stuff
            try {
                currentLeastPrioTransmission = TransmissionPriority.NeverTransmit;
                if (!drainedRequest.isEmpty()) {
                    currentLeastPrioTransmission = drainedRequest.last().getPlRequest().getPriority();
                }
                log.trace("L44267 : Current least prio transmission: {}",
                        TransmissionConduit.this.currentLeastPrioTransmission);
                drainedRequestsCopy = new ArrayList<>(drainedRequest);
                iter = Iterators.peekingIterator(drainedRequestsCopy.iterator());
                nextTimeForMoreImportant = Long.MAX_VALUE;
                lastRequest = null;
            } finally {
                requestsLock.unlock();
            }
        }

        /**
         * Moves up to five requests into the sorted drained set, applying false-ack adjustment
         * first; it does not rebuild the iterator snapshot.
         */
        private void doDrain() {
            requestsLock.lock(); // locked needed to safeguard from concurrency with other undrainedRequests-stuff
            try {
                List<PLFTRequest> tmp = new ArrayList<>(drainStep);
                undrainedRequests.drainTo(tmp, drainStep);
                tmp.forEach(r -> r.getData(bsType));
                adjustForFalseAcks(tmp);
                drainedRequest.addAll(tmp);
            } finally {
                requestsLock.unlock();
            }
        }

        private void drain() {
            log.debug("L44266 : Draining {} requests for transmission.", drainStep);
            doDrain();
            setupIterator();
        }

        /**
         * Repeats whole batches while the front of the undrained queue compares at or below
         * drainToPrio, then rebuilds the snapshot once.
         */
        private void drainToPrio() {
            requestsLock.lock(); // locked needed to safeguard from concurrency with other undrainedRequests-stuff
            try {
                log.debug("L44268 : Draining to prio: {}", drainToPrio);
                while (!undrainedRequests.isEmpty() &&
                        undrainedRequests.first().getPlRequest().getPriority().compareTo(drainToPrio) <= 0) {
                    doDrain();
                }
                setupIterator();
            } finally {
                requestsLock.unlock();
            }
        }

        /**
         * Copies the reference under the read lock and applies the level outside it, so a
         * concurrent startHandlingFalseAckState does not block the per-request work.
         */
        private void adjustForFalseAcks(Collection<PLFTRequest> requests) {
            IFalseAckStats tmpStats;
            faStatsR.lock();
            try {
                tmpStats = faStats;
            } finally {
                faStatsR.unlock();
            }
            if (tmpStats != null) {
                for (PLFTRequest plftRequest : requests) {
                    plftRequest.getData(bsType).adjustForFalseAcksLevel(tmpStats.getFalseAckLevel());
                }
            }
        }

    }

    /**
     * Unchecked and with a private constructor, so only this class creates it, from
     * RequestsIterator.next.
     */
    public static class NoMoreRequests extends RuntimeException {
        private NoMoreRequests(String message) {
            super(message);
        }
    }

}
