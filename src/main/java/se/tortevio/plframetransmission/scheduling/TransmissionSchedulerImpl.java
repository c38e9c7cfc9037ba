/*
 * Runs one scheduler thread that waits on a semaphore and, each time it is signalled, picks the
 * most important conduit that needs transmission and tells the robot to start, keep or interrupt
 * transmission. Signals come from subcell state changes, requests, finished interruptions, a fixed
 * Spring schedule and a one-shot delayed task set to the earliest conduit recalc time. The conduit
 * list and each recalculation share recalcLock. Callers can register callbacks that run after the
 * next recalculation, which guaranteeSubcellNotTransmitting uses to wait. init must have run
 * before any method that touches the robot.
 */
package se.tortevio.plframetransmission.scheduling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionScheduler;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;

@Service("TransmissionScheduler")
@Log4j2
public class TransmissionSchedulerImpl implements TransmissionScheduler, TransmissionInterruptNotifier, Runnable, GeneratesDiagnosticsInfo {

    /**
     * Minimum spacing in milliseconds between recalculations for non-realtime requests while the
     * robot transmits a snapshot; with lastRecalc at 5000 the delayed recalc is set for 6000.
     */
    private static final int SCHEDULING_BRAKE = 1000;
    /**
     * Held while recalculating and while rebuilding conduits, so the scheduler thread never scans
     * a list that is being rebuilt.
     */
    private final ReentrantLock recalcLock = new ReentrantLock();
    /**
     * Starts with no permits; each release wakes the scheduler thread, and releases made before a
     * pass starts are drained by that pass, so they collapse into one recalculation.
     */
    private final Semaphore recalcNeeded = new Semaphore(0);
    /**
     * Order matters: selection keeps the first conduit with a strictly better priority, so on a
     * tie the earlier entry wins.
     */
    private final List<TransmissionConduit> conduits = new ArrayList<>();

    /**
     * Time in millis when the last recalculation finished; it is volatile because request threads
     * read it for the brake check and for diagnostics.
     */
    private volatile long lastRecalc;
    /**
     * The pending one-shot recalculation and its target time, replaced whenever a new one is
     * scheduled.
     */
    private volatile RecalcInfo recalcInfo;

    private TransmissionRobot transmissionRobot;
    private Thread schedulerThread;

    private final TaskScheduler taskScheduler;
    private final ServerStatusServiceInternal serverStatusService;

    @Autowired
    public TransmissionSchedulerImpl(TaskScheduler taskScheduler, ServerStatusServiceInternal serverStatusService) {
        this.taskScheduler = taskScheduler;
        this.serverStatusService = serverStatusService;
    }

    @PostConstruct
    public void init() {
        // Any existing robot and thread are stopped first, so a repeated init replaces them rather
        // than running two of each; the robot starts before the thread so the thread never sees it
        // null.
        if (transmissionRobot != null) {
            transmissionRobot.terminate();
            transmissionRobot = null;
        }

        transmissionRobot = new TransmissionRobot(serverStatusService, this);
        transmissionRobot.startRobot();

        if (schedulerThread != null) {
            schedulerThread.interrupt();
            schedulerThread = null;
        }

        schedulerThread = new Thread(this);
        schedulerThread.setName("TransmissionSchedulr");
        schedulerThread.setPriority(6);
        schedulerThread.start();
    }

    @PreDestroy
    public void deinit() {
        if (transmissionRobot != null) {
            transmissionRobot.terminate();
            transmissionRobot = null;
        }

        // Interrupting makes acquire throw InterruptedException, which ends the loop in run.
        schedulerThread.interrupt();
    }

    /**
     * A RuntimeException from one pass is logged and the loop goes on, so a single failure does
     * not stop scheduling; only interruption ends the thread.
     */
    public void run() {
        while (true) {
            try {
                recalcNeeded.acquire();
                recalcActiveTransmission();
            } catch (InterruptedException e) {
                log.info("L44514 : Thread interrupted, exiting.");
                break;
            } catch (RuntimeException e) {
                log.debug("L44325 : Exception occured, continuing", e);
            }
        }
    }

    /**
     * The robot calls this after an interruption started with this object as notifier has
     * completed, and the recalculation it triggers chooses what to transmit next.
     */
    public void transmissionInterrupted() {
        log.debug("L67450 : Recalculating transmitting subcell requested - Interruption done.");
        recalcNeeded.release();
    }

    public void recalcActiveTransmissionAsync() {
        log.debug("L44288 : Recalculating transmitting subcell requested.");
        recalcNeeded.release();
    }

    /**
     * Realtime requests always recalc at once. Otherwise, if under SCHEDULING_BRAKE ms have passed
     * since lastRecalc and a snapshot is being transmitted, a delayed recalc is set at lastRecalc
     * + 1000, which cancels any pending delayed one.
     */
    public void recalcActiveTransmissionAsync(PLFTRequest plftRequest) {
        if (plftRequest.getPlRequest().getPriority() == TransmissionPriority.RealTime) {
            log.debug("L44361 : Recalculating transmitting subcell requested - Immediate due to realtime request.");
            recalcNeeded.release();
            return;
        }

        if (recalcBrakeInEffect() && transmissionRobot.isTransmittingSnapshot()) {
            log.debug("L44352 : Scheduling brake in effect, recalculating at: {}", DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(lastRecalc+SCHEDULING_BRAKE)));
            scheduleDelayedRecalc(lastRecalc+SCHEDULING_BRAKE);
        }
        else {
            log.debug("L44351 : Recalculating transmitting subcell requested - No brake, immediate");
            recalcNeeded.release();
        }
    }

    private final Object callbackLock = new Object();
    private final List<TransmissionSchedulingCallback> callbacks = new ArrayList<>();

    /**
     * The callback runs once, in the finally block of the recalculation that collects it from the
     * list.
     */
    public void recalcActiveTransmissionAsync(TransmissionSchedulingCallback cb) {
        synchronized (callbackLock) {
            callbacks.add(cb);
            log.debug("L44400 : Recalculating transmitting subcell requested - with callback");
            recalcNeeded.release();
        }
    }

    /**
     * With lastRecalc at 10 000 and now at 10 400 this is true, since 11 000 > 10 400.
     */
    private boolean recalcBrakeInEffect() {
        return lastRecalc + SCHEDULING_BRAKE > System.currentTimeMillis();
    }

    /**
     * Acts as a fallback trigger: the first run comes after 3 minutes, then each run follows 10
     * minutes after the previous one finished.
     */
    @Scheduled(initialDelay=180000, fixedDelay=600000)
    public void scheduledRecalc() {
        log.debug("L44301 : Recalculating transmitting subcell requested - Scheduled.");
        recalcNeeded.release();
    }

    /**
     * Target of the one-shot task set up by scheduleDelayedRecalc.
     */
    public void delayedRecalc() {
        log.debug("L44303 : Recalculating transmitting subcell requested - Delayed.");
        recalcNeeded.release();
    }

    public String getCurrentTransmittingSubcell() {
        return transmissionRobot.getCurrentTransmittingSubcell();
    }

    private void recalcActiveTransmission() {
        List<TransmissionSchedulingCallback> cbCopy = null;

        recalcLock.lock();
        try {
            // Callbacks are copied and cleared before the work starts, so any registered during
            // this pass wait for the next one.
            synchronized (callbackLock) {
                if (!callbacks.isEmpty()) {
                    cbCopy = new ArrayList<>(callbacks);
                    callbacks.clear();
                }
            }

            // Permits released so far are covered by this pass; releases that arrive later trigger
            // another pass.
            recalcNeeded.drainPermits();

            log.debug("L67493 : Recalculating transmitting conduit.");
            // NeverTransmit is the baseline when nothing transmits, so any conduit needing
            // transmission with a priority ahead of it in enum order qualifies.
            TransmissionPriority currentPrio = TransmissionPriority.NeverTransmit;

            TransmissionInfo transmitting = transmissionRobot.getTransmissionInfo();
            if (transmitting != null) {
                log.debug("L67494 : Conduit currently transmitting: {}", transmitting.getConduit());
                currentPrio = transmitting.getConduit().getPrio().getPrio();
            }

            // Returns only a conduit strictly ahead of the current priority, so null means the
            // current state stays; as a side effect it schedules the next delayed recalc.
            TransmissionConduit tc = selectMaxPriorityTransmissionInfo(currentPrio);
            if (tc == null) {
                log.debug("L67495 : No higher priority Conduit found");
                return;
            }
            else {
                log.debug("L67963 : Conduit currently at top priority: {}", tc);
            }

            // If the chosen conduit's subcell may not transmit, the robot is interrupted, and
            // another recalc is requested only when the interrupt call returns true.
            if (!tc.getSubcell().transmissionAllowed()) {
                log.debug("L44399 : Currently transmitting subcell is not enabled or not licensed supported. Interrupt and recalc.");
                if (transmissionRobot.interruptTransmission(this)) {
                    recalcActiveTransmissionAsync();
                }
                return;
            }

            // Four outcomes: nothing transmitting starts tc; the same conduit is left alone; a
            // robot holding info but not transmitting starts tc directly; otherwise tc starts only
            // if the interrupt reports success.
            if (transmitting == null) {
                log.debug("L67462 : Requesting transmission start of conduit: {}", tc);
                transmissionRobot.requestTransmission(new TransmissionInfo(tc));
                return;
            }
            else if (transmitting.getConduit() == tc) {
                log.debug("L44305 : Transmitting conduit {} still most important", tc);
                return;
            }
            else if (!transmissionRobot.isTransmitting()) {
                log.debug("L67497 : Requesting transmission start of conduit: {}", tc);
                transmissionRobot.requestTransmission(new TransmissionInfo(tc));
                return;
            }
            else {
                log.debug("L67496 : Requesting transmission interruption, recalc to be performed on interruption done.");
                if (transmissionRobot.interruptTransmission(this)) {
                    log.debug("L67498 : Requesting transmission start of conduit: {}", tc);
                    transmissionRobot.requestTransmission(new TransmissionInfo(tc));
                }
            }
        }
        finally {
            // The finally block runs on early returns and exceptions too, so lastRecalc is always
            // updated and waiting callbacks are always released; callbacks run while recalcLock is
            // still held.
            lastRecalc = System.currentTimeMillis();
            if (cbCopy != null) {
                cbCopy.forEach(TransmissionSchedulingCallback::recalcPerformed);
            }
            recalcLock.unlock();
        }
    }

    /**
     * Scans conduits in list order, tracking the earliest needsRecalcAt and keeping the first
     * conduit that needs transmission with a priority strictly ahead of the best so far (smaller
     * in enum order). For two qualifying conduits with equal priority, the first is kept. If no
     * conduit gives a time below Long.MAX_VALUE, no delayed recalc is scheduled.
     */
    private TransmissionConduit selectMaxPriorityTransmissionInfo(TransmissionPriority currentPrio) {
        TransmissionConduit mostImportant = null;
        long nextRecalc = Long.MAX_VALUE;
        TransmissionPriority minPrio = currentPrio;

        for (TransmissionConduit tc : conduits) {
            TransmissionConduit.Priority prio = tc.getPrio();

            if (prio.getNeedsRecalcAt() < nextRecalc) {
                nextRecalc = prio.getNeedsRecalcAt();
            }

            if (prio.isNeedsTransmission() && prio.getPrio().compareTo(minPrio) < 0) {
                minPrio = prio.getPrio();
                mostImportant = tc;
            }
        }

        scheduleDelayedRecalc(nextRecalc);

        return mostImportant;
    }

    private final Object delayLock = new Object();
    /**
     * Keeps at most one pending delayed recalc: a pending task that has not finished is cancelled
     * without interruption and then replaced. delayLock serializes this between the scheduler
     * thread and request threads.
     */
    private void scheduleDelayedRecalc(long nextRecalc) {
        if (nextRecalc != Long.MAX_VALUE) {
            synchronized (delayLock) {
                if (this.recalcInfo != null && !this.recalcInfo.getScheduledRecalc().isDone()) {
                    this.recalcInfo.getScheduledRecalc().cancel(false);
                }
                log.debug("L44304 : Subcell scheduling, delayed recalc scheduled at {}/{}", () -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(nextRecalc)), ()-> nextRecalc );
                this.recalcInfo = new RecalcInfo(taskScheduler.schedule(this::delayedRecalc, new Date(nextRecalc)), nextRecalc);
            }
        }
    }

    /**
     * Rebuilds the conduits from subcells that allow transmission: back-office ones first in
     * service order, then the rest sorted by id. Three passes over that list then add the
     * PP16A_DMPL conduits, then all other protocols except PP16A_Default, then PP16A_Default. With
     * subcells S1 and S2 the order is S1 DMPL, S2 DMPL, S1 others, S2 others, S1 Default, S2
     * Default.
     */
    public void subcellStateChanged(SubcellServiceInternal subcellService) {
        List<Subcell> allEnabledSubcells = subcellService.getAllEnabledSubcells();
        List<Subcell> sorted = new ArrayList<>();

        recalcLock.lock();
        try {
            allEnabledSubcells = allEnabledSubcells.stream().filter(Subcell::transmissionAllowed).collect(Collectors.toList());
            sorted.addAll(allEnabledSubcells.stream().filter(Subcell::isBackOffice).collect(Collectors.toList()));
            List<Subcell> sortme = allEnabledSubcells.stream().filter(subcell -> !subcell.isBackOffice()).collect(Collectors.toList());
            sortme.sort(Comparator.comparing(Subcell::getSubcellId));
            sorted.addAll(sortme);

            conduits.clear();
            sorted.forEach(s -> conduits.addAll(s.getTransmissionConduits().entrySet().stream().filter(entry -> entry.getKey() == ProtocolSpecification.PP16A_DMPL).map(Map.Entry::getValue).collect(Collectors.toList())));
            sorted.forEach(s -> conduits.addAll(s.getTransmissionConduits().entrySet().stream().filter(entry -> entry.getKey() != ProtocolSpecification.PP16A_DMPL && entry.getKey() != ProtocolSpecification.PP16A_Default).map(Map.Entry::getValue).collect(Collectors.toList())));
            sorted.forEach(s -> conduits.addAll(s.getTransmissionConduits().entrySet().stream().filter(entry -> entry.getKey() == ProtocolSpecification.PP16A_Default).map(Map.Entry::getValue).collect(Collectors.toList())));

            log.debug("L44300 : Subcell state changed. Transmission layer now contains {} transmission conduits.", conduits.size());
            recalcNeeded.release();
        }
        finally {
            recalcLock.unlock();
        }
    }

    /**
     * Passes this as notifier, so the robot calls transmissionInterrupted once the interruption is
     * done.
     */
    public boolean interruptTransmission() {
        return transmissionRobot.interruptTransmission(this);
    }

    /**
     * The scheduler thread sets the flag and the waiting caller polls it, hence volatile.
     */
    private static class TSRecalcCB implements TransmissionSchedulingCallback {
        private volatile boolean recalcDone;

        public void recalcPerformed() {
            recalcDone = true;
        }

        public boolean isRecalcDone() {
            return recalcDone;
        }
    }

    /**
     * Blocks until a recalculation that started after registration has finished, then until the
     * robot no longer reports this subcell's id (case-insensitive), polling every 20 ms and
     * ignoring interrupts. It must not be called on the scheduler thread, because that thread
     * would be waiting for a recalculation only it can perform.
     */
    public void guaranteeSubcellNotTransmitting(Subcell subcell) {
        TSRecalcCB cb = new TSRecalcCB();
        recalcActiveTransmissionAsync(cb);

        while (!cb.isRecalcDone()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }

        while (subcell.getSubcellId().equalsIgnoreCase(getCurrentTransmittingSubcell())) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Reads lastRecalc, the pending delayed time (0 if none), the conduits and the robot state
     * without taking recalcLock; a RuntimeException becomes a result holding its stack trace, so
     * diagnostics always get an entry.
     */
    public void addDiagnosticsInfo(DiagnosticsInfo info) {
        try {
            DiagnosticsInfoTransmissionScheduler result = new DiagnosticsInfoTransmissionScheduler(System.identityHashCode(recalcLock), System.identityHashCode(recalcNeeded),
                                                                                                   lastRecalc, new DiagnosticsInfoTime(recalcInfo != null ? recalcInfo.getWhen() : 0));
            result.addTransmissionConduits(conduits.stream().map(TransmissionConduit::toString).collect(Collectors.toList()));
            result.setRobot(transmissionRobot.generateDiagnosticsInfo());
            info.setTransmissionScheduler(result);
        }
        catch (RuntimeException ex) {
            info.setTransmissionScheduler(new DiagnosticsInfoTransmissionScheduler(ExceptionUtils.getFullStackTrace(ex)));
        }
    }

    /**
     * Pairs the scheduled future with its target millis, so diagnostics can report when it fires.
     */
    @AllArgsConstructor
    @Data
    private static class RecalcInfo {
        private final ScheduledFuture scheduledRecalc;
        private final long when;
    }

}
