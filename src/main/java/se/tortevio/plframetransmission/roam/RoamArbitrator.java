/*
 * Coordinates roaming of shelf labels: a registered request pings candidate subcells one at a time
 * through the transmission service, and each answer comes back through processRoamResponse. An ACK
 * picks the best responding subcell and reports it to the PL layer. When every subcell in a sweep
 * NACKs, the request is parked in a RoamRequestStore under its roam level, and a later
 * executeRoamSweep or executeFullRoaming loads subcells again and resends it. Public entry points
 * lock the barcode before touching a request, and eslsInRoamingRegistry holds each label from
 * registration until an ACK, NACK, timeout or failure response removes it. Requests that find no
 * usable subcell wait in a postponed queue that every sweep drains.
 */
package se.tortevio.plframetransmission.roam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcherImpl;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoRoamArbitrator;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoRoamStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.PLFTDBManager;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataRoam;
import se.tortevio.pricerlabel.BarcodeLock;
import se.tortevio.pricerlabel.BarcodeLockImpl;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class RoamArbitrator implements IRoamArbitrator {

    private static final Logger log = LogManager.getLogger(RoamArbitrator.class);
    private final TransmissionRequestServiceInternal trs;
    private final SubcellServiceInternal subcellService;
    private final ServerStatusServiceInternal serverStatusService;

    /**
     * Marker command data set by executeRoamPingInSubcell; when processRoamResponse sees a sweep
     * end, it clears this marker instead of advancing the roam stage, so a single targeted ping
     * does not move the label to the next stage.
     */
    private static class DoNotIncreaseRoamStage extends PLRequestTypeDataNoOp {
    }

    @Data
    private static class PrioRaisedFromRequestCancellation extends PLRequestTypeDataNoOp {
        /**
         * Priority the PL request had before an entry point raised it; callers store it only when
         * none is stored yet, so repeated raises keep the first value, and processNack restores it
         * when a sweep ends without any ACK.
         */
        private final TransmissionPriority prio;
    }
    /**
     * Every roaming label, whether its ping is in flight, scheduled or postponed. Each public
     * entry point checks this first, and a second registerRoamRequest for a barcode already
     * present is neither stored nor answered.
     */
    private final Map<ValidESLBarcode, PLFTRequest> eslsInRoamingRegistry = new ConcurrentHashMap<>();
    /**
     * Holds only requests waiting for a sweep; a registered label that cannot be unscheduled from
     * here is treated by the ping and reset entry points as in progress.
     */
    private final RoamRequestStore roamRegistry = new RoamRequestStore();
    /**
     * Requests that found no active or existing subcell; addPostponedAndExecute adds them to the
     * next sweep of whatever level runs first.
     */
    private final Queue<PLFTRequest> postponedRequests = new ConcurrentLinkedQueue<>();
    /**
     * Incremented after each ping is handed to the transmission service and decremented at the
     * start of every processRoamResponse; each change is pushed to server status.
     */
    private final AtomicLong waitingForRoaming = new AtomicLong(0L);
    private final SchedulerStore scheduleStore;
    /**
     * Serializes work per barcode. processTimedOutRequest holds this lock while
     * processRoamResponse locks the same barcode again.
     */
    private final BarcodeLock barcodeLock = new BarcodeLockImpl();

    public RoamArbitrator(TransmissionRequestServiceInternal trs, SubcellServiceInternal subcellService, ServerStatusServiceInternal serverStatusService, SchedulerStore scheduleStore) {
        this.trs = trs;
        this.subcellService = subcellService;
        this.serverStatusService = serverStatusService;
        this.scheduleStore = scheduleStore;
    }

    @Override
    public void processRoamResponse(Frame frame, PLFTRequest plftRequest) {
        // Decremented before any branch, including the forced NACK and timeout paths, to balance
        // the increment in transmitRoamRequest.
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_ROAM, waitingForRoaming.addAndGet(-1L));
        if (frame == null) {  // No frame (e.g. timed out): handle as a NACK.
            frame = new Frame(null);
            frame.setState(FrameState.NACK_RECEIVED);
        }
        barcodeLock.lock(plftRequest.getBarcode());
        try {
            // The ping is taken off the transmission layer before deciding whether to send another
            // one for the same request.
            plftRequest.removeFromTransmissionLayer();
            PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
            // A forced NACK flagged by sendForcedNackResponse while this ping was in flight
            // overrides the frame result, ACK or NACK alike.
            if (plftRequestData.isSendForcedNack()) {
                sendNAckResponse(plftRequest);
                return;
            }
            // The stage moves only when the sweep's last subcell has answered; with three
            // subcells, the first two answers leave it alone and the third advances it, whether
            // that answer is ACK or NACK.
            if (!plftRequestData.hasRemainingRoamSubcells()) {
                // commandDataExistsAndClear both tests and removes the marker, so it suppresses
                // exactly one stage increment.
                if( !plftRequest.getPlRequest().commandDataExistsAndClear(DoNotIncreaseRoamStage.class) ) {
                    plftRequestData.incrementRoamStage();
                    log.debug("L66091 : {} Roam: Sweep done incrementing in-memory roam Sweep/Level, new value: {}", plftRequest.getBarcode(), plftRequestData.getRoamStage());
                }
            }
            try {
                // The request's TIMED_OUT state wins over the frame, so a timeout yields a timeout
                // response; otherwise the synthetic frame made for a null argument goes down the
                // NACK path.
                if (plftRequest.getStateSnapshot() == PLFTRequestState.TIMED_OUT) {
                    log.debug("L67114 : {} Roam: TIMED_OUT response received.", plftRequest.getBarcode());
                    sendTimedOutToPLLayer(plftRequest);
                } else if (frame.getState() == FrameState.NACK_RECEIVED) {
                    processNack(plftRequest);
                } else if (frame.getState() == FrameState.ACK_RECEIVED) {
                    processAck(plftRequest);
                } else {
                    log.error("L65898 : {} Unhandled Frame state encountered. Frame State: {}", plftRequest.getBarcode(), frame.getState());
                    // Any frame state other than ACK or NACK ends roaming with a failed response.
                    sendFailedToPLLayer(plftRequest);
                }
            } catch (TransmissionRequestAddException e) {
                log.error("L65932 : Error processing response of roaming of PL: " + plftRequest.getBarcode() + ", message: " + e.getMessage());
                sendFailedToPLLayer(plftRequest);
            }
        } finally {
            barcodeLock.unlock(plftRequest.getBarcode());
        }
    }

    @Override
    public void registerRoamRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        barcodeLock.lock(plftRequest.getBarcode());
        try {
            if (eslsInRoamingRegistry.containsKey(plftRequest.getBarcode())) {
                log.debug("L65899 : {} Roam request already registered", plftRequest.getBarcode());
                return;
            }
            PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
            // A forced NACK set before registration ends the request at once, before any database
            // write or transmission.
            if (plftRequestData.isSendForcedNack()) {
                sendNAckResponse(plftRequest);
                return;
            }
            // The roam table row is inserted only when isPLInRoamTable finds none for this label.
            if (!PLFTDBManager.getSingleton().isPLInRoamTable(plftRequestData)) {
                PLFTDBManager.getSingleton().insertRoamingData(plftRequestData);
            }
            // Registered before the subcell lookup, so a request that is postponed below still
            // counts as roaming for the other entry points.
            eslsInRoamingRegistry.put(plftRequest.getBarcode(), plftRequest);
            log.debug("L65902 : {} Roaming request registered with Roam-registry.", plftRequest.getBarcode());
            // Without a roam stage from a previous ACK, roaming starts right away; otherwise it is scheduled.
            if (plftRequest.getPlRequest().getRoamStageOnAck() == null) {
                // Queues an UpdatePLRoamInfo job carrying the current level and sweep, run by the
                // background dispatcher and not on this thread.
                BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UpdatePLRoamInfo(plftRequestData.getRoamStage().getRoamLevel(),
                        plftRequestData.getRoamStage().getRoamSweep(), plftRequest.getBarcode()));
                try {
                    // Throws NoSubcellFoundException when the filtered subcell list is empty,
                    // which sends the request to the postponed queue.
                    loadSubcellsForRoaming(plftRequestData);
                    log.debug("L65900 : {} Starting roaming. CurrentSubcell {} RoamStage: {}",
                            plftRequest.getBarcode(),
                            plftRequestData.getCurrentRoamSubcell().getSubcellId(),
                            plftRequestData.getRoamStage()
                    );
                    transmitRoamRequest(plftRequest);
                } catch (NoSubcellFoundException e) {
                    log.debug("L66095 : {} Unable to load subcells for roaming. " +
                                    "No active subcells at this time. Trying again next fast roam sweep.",
                            plftRequest.getBarcode());
                    postponedRequests.add(plftRequest);
                }
            } else {
                // Parked in roamRegistry under the level of its current stage; nothing is
                // transmitted until that level's sweep runs.
                scheduleRoaming(plftRequest);
            }
        } finally {
            barcodeLock.unlock(plftRequest.getBarcode());
        }
    }

    @Override
    public void processTimedOutRequest(PLFTRequest plftRequest) {
        barcodeLock.lock(plftRequest.getBarcode());
        try {
            log.debug("L65906 : {} Received TimedOut response for PL in Roaming", plftRequest.getBarcode());
            // Passing null makes processRoamResponse build a NACK frame, which only matters if the
            // request state is not TIMED_OUT.
            processRoamResponse(null, plftRequest);
        } finally {
            barcodeLock.unlock(plftRequest.getBarcode());
        }
    }

    @Override
    public void sendForcedNackResponse(ValidESLBarcode barcode) {
        barcodeLock.lock(barcode);
        try {
            if (!eslsInRoamingRegistry.containsKey(barcode)) {
                log.debug("L44656 : {} ESL not registered for roam, ACK on the way.", barcode);
                return;
            }
            // A scheduled request has no ping in flight, so it is removed from roamRegistry and
            // answered with a NACK right away; an in-flight one gets a flag that
            // processRoamResponse reads on its next answer.
            if (roamRegistry.isScheduled(barcode)) {
                sendNAckResponse(roamRegistry.unschedule(barcode));
            } else {
                // a roam request is ongoing, signal it when it is no longer in progress so we can send a forcednack
                PLFTRequest plftRequest = eslsInRoamingRegistry.get(barcode);
                PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
                plftRequestData.setSendForcedNack(true);
            }
        } finally {
            barcodeLock.unlock(barcode);
        }
    }

    @Override
    public String toString() {
        // Includes the current time and the number of labels held in eslsInRoamingRegistry.
        return "Representing Roam Arbitrator Information " + new Date() +
                " Total number of Roaming ESLs arbitrated by Roam Arbitrator : " +
                eslsInRoamingRegistry.size();
    }

    @Override
    public void executeRoamSweep(RoamLevel level) {
        // Postponed requests are added to this returned set below before any request is sent.
        Set<PLFTRequest> plftRequests = roamRegistry.getRequestsForNextSweep(level);
        if (log.isDebugEnabled() && plftRequests.size() > 0) {
            log.debug("L65894 : Performing roam sweep for level: {} ", level);
        }
        addPostponedAndExecute(plftRequests);
    }

    @Override
    public void executeFullRoaming() {
        log.debug("L66098 : Roam: Executing full roaming sweep.");
        // A HashSet merges the per-level sets, so a request present in more than one collapses to
        // one send by PLFTRequest equality.
        Set<PLFTRequest> allRoamRequests = new HashSet<>();
        for (RoamLevel level : RoamLevel.values()) {
            Set<PLFTRequest> plftRequests = roamRegistry.getRequestsForNextSweep(level);
            allRoamRequests.addAll(plftRequests);
        }
        addPostponedAndExecute(allRoamRequests);
    }

    private void addPostponedAndExecute(Set<PLFTRequest> plftRequests) {
        // Drain the postponed requests into this sweep.
        PLFTRequest postponed;
        // Polls until empty; the queue is concurrent, so a request postponed by another thread
        // during draining may join this sweep or the next.
        while ((postponed = postponedRequests.poll()) != null) {
            plftRequests.add(postponed);
            log.debug("L66096 : {} Added request from postponed queue.", postponed.getBarcode());
        }
        // Each request is locked on its own barcode, so one label being answered elsewhere delays
        // only that label.
        plftRequests.forEach(plftRequest -> {
            barcodeLock.lock(plftRequest.getBarcode());
            try {
                executeRoamRequests(plftRequest);
            } finally {
                barcodeLock.unlock(plftRequest.getBarcode());
            }
        });
    }

    @Override
    public void executeRoamPingInSubcell(ValidESLBarcode barcode, Subcell subcell, TransmissionPriority priority) {
        barcodeLock.lock(barcode);
        try {
            if (!eslsInRoamingRegistry.containsKey(barcode)) {
                log.debug("L44631 : {} ESL not registered for roaming", barcode);
                return;
            }
            // unschedule removes and returns the parked request; null means it is not parked here,
            // so it is in flight or postponed and left alone.
            PLFTRequest plftRequest = roamRegistry.unschedule(barcode);
            if (plftRequest == null) {
                log.debug("L44632 : {} Roaming currently in progress for ESL, no extra PING scheduled.", barcode);
                return;
            }
            PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
            PLRequest plRequest = plftRequest.getPlRequest();
            try {
                // The sweep list becomes this single subcell, so after its answer
                // hasRemainingRoamSubcells is false and the sweep ends there.
                if (subcellService.doesSubcellExist(subcell.getSubcellId())) {
                    List<Subcell> subcells = new ArrayList<>();
                    subcells.add(subcell);
                    plftRequestData.setRoamSubcells(subcells);
                    // Keeps the end of this one-subcell sweep from advancing the roam stage;
                    // processRoamResponse clears it.
                    if (!plRequest.commandDataExists(DoNotIncreaseRoamStage.class)) {
                        plRequest.setCommandData(new DoNotIncreaseRoamStage());
                    }
                    log.debug("L44678 : {} Adjusting transmission prio to {}", barcode, priority);
                    // Store the priority before raising it so processNack can restore it if this
                    // ping finds nothing.
                    if (!plRequest.commandDataExists(PrioRaisedFromRequestCancellation.class)) {
                        plRequest.setCommandData(new PrioRaisedFromRequestCancellation(plRequest.getPriority()));
                    }
                    // setPriorityIfHigher only raises; a request already above the given priority
                    // keeps its own.
                    plRequest.setPriorityIfHigher(priority);
                    transmitRoamRequest(plftRequest);
                } else {
                    log.debug("L44634 : {} Home subcell does not exist.", barcode);
                    // The request has already left roamRegistry; from the postponed queue it is
                    // sent at the next sweep with a full subcell list.
                    postponedRequests.add(plftRequest);
                }
            } catch (TransmissionRequestAddException e) {
                log.warn("L44639 : Unable to transmitt roam request.");
                if( plRequest.commandDataExists(DoNotIncreaseRoamStage.class) ) {
                    // The marker is dropped before the failed response so it does not stay on the
                    // PL request.
                    plRequest.getCommandDataAndClear(DoNotIncreaseRoamStage.class);
                }
                sendFailedToPLLayer(plftRequest);
            }
        } finally {
            barcodeLock.unlock(barcode);
        }
    }

    @Override
    public void executeRoamSweepAndResetLevel(ValidESLBarcode barcode, TransmissionPriority priority) {
        barcodeLock.lock(barcode);
        try {
            if (!eslsInRoamingRegistry.containsKey(barcode)) {
                log.debug("L44635 : {} ESL not registered for roaming", barcode);
                return;
            }
            // Same rule as the single-subcell ping: only a parked request is acted on.
            PLFTRequest plftRequest = roamRegistry.unschedule(barcode);
            if (plftRequest == null) {
                log.debug("L44636 : {} Roaming currently in progress for ESL, no extra sweep performed.", barcode);
                return;
            }
            PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
            try {
                // Subcells are loaded before the stage reset; if none are found the stage keeps
                // its old value and the request is postponed.
                loadSubcellsForRoaming(plftRequestData);
                log.debug("L44633 : {} Resetting roam stage.", barcode);
                // Back to the FAST level at sweep 1, keeping the time the label first entered
                // roaming.
                plftRequestData.setRoamStage(RoamLevel.FAST, 1, plftRequestData.getRoamStage().getEnteredRoaming());
                log.debug("L44677 : {} Adjusting transmission prio to {}", barcode, priority);
                PLRequest plRequest = plftRequest.getPlRequest();
                if (!plRequest.commandDataExists(PrioRaisedFromRequestCancellation.class)) {
                    plRequest.setCommandData(new PrioRaisedFromRequestCancellation(plRequest.getPriority()));
                }
                plRequest.setPriorityIfHigher(priority);
                transmitRoamRequest(plftRequest);
            } catch (TransmissionRequestAddException e) {
                log.warn("L44638 : Unable to transmit roam request.");
                sendFailedToPLLayer(plftRequest);
            } catch (NoSubcellFoundException e) {
                log.debug("L44637 : {} Unable to load subcells for roaming. " +
                                "No active subcells at this time. Trying again next fast roam sweep.",
                        plftRequest.getBarcode());
                postponedRequests.add(plftRequest);
            }
        } finally {
            barcodeLock.unlock(barcode);
        }
    }

    private void transmitRoamRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        // Each ping starts from READY with per-ping data reinitialized, whatever the previous
        // attempt left behind.
        plftRequest.setStateOverwriteLocked(PLFTRequestState.READY);
        plftRequestData.reinitialize();
        plftRequest.setSubcell(plftRequestData.getCurrentRoamSubcell());
        // The current roam subcell is copied to both the PLFT and the PL request so both layers
        // address the same subcell.
        plftRequest.getPlRequest().setSubcell(plftRequest.getSubcell());
        log.debug("L66067 : {} Roam: Transmitting roam ping in subcell {}", plftRequest.getBarcode(),
                plftRequestData.getCurrentRoamSubcell());
        trs.addForTransmission(plftRequest);
        // Counted only after addForTransmission returns; if it throws, the counter is left
        // unchanged.
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_ROAM, waitingForRoaming.addAndGet(1L));
    }

    private void processAck(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        log.debug("L66065 : {} Response Roam: Ack Response in subcell: {}", plftRequest.getBarcode(), plftRequestData.getCurrentRoamSubcell().getSubcellId());
        // Records this subcell's ACK with its response info so a best one can be chosen once the
        // sweep is done.
        plftRequestData.addAckResponse(plftRequestData.getCurrentRoamSubcell(), plftRequestData.calculateResponseInfo());
        // With a full sweep required, remaining subcells are still pinged to collect more ACKs;
        // otherwise the first ACK ends roaming, e.g. an ACK in the first of four subcells finishes
        // at once.
        if (plftRequestData.requiresFullRoamSweep() && plftRequestData.hasRemainingRoamSubcells()) {
            log.debug("L66066 : {} Roam: Not all subcells has been processed.", plftRequest.getBarcode());
            plftRequestData.popCurrentRoamSubcell();
            transmitRoamRequest(plftRequest);
        } else {
            processAckResponseAfterSweepDone(plftRequest);
        }
    }

    private void processAckResponseAfterSweepDone(PLFTRequest plftRequest) {
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        // Best among the ACKs recorded by processAck; the choice is made inside
        // PLFTRequestDataRoam.
        PLFTRequestDataRoam.ResponseInfoData bestAckResponse = plftRequestData.getBestAckResponse();
        log.debug("L65903 : {} Roam: Got PL ACK for PL in Roaming in Subcell: {} ", plftRequest.getBarcode(), bestAckResponse.getSubcell());
        PLFTResponse plftResponse = new PLFTResponse(plftRequest);
        plftResponse.setResponseList(bestAckResponse.getResponseInfo());
        PLFTResponseDataRoam data = new PLFTResponseDataRoam(plftResponse, bestAckResponse.getSubcell());
        plftResponse.setData(data);
        // The stage at the time of the answer travels with the ACK response.
        data.setRoamStageOnAck(plftRequestData.getRoamStage());
        // Roaming info is cleared in the database before the response is sent, and the label
        // leaves the registry last, all under the caller's barcode lock.
        PLDBManager.getSingletonX().clearRoamingInfo(plftRequest.getBarcode());
        log.debug("L65904 : {} Roam: Sending ACK response to PL Subsystem.", plftRequest.getBarcode());
        trs.sendResponse(plftResponse);
        eslsInRoamingRegistry.remove(plftRequest.getBarcode());
    }

    private void sendNAckResponse(PLFTRequest plftRequest) {
        log.debug("L44657 : {}, Sending NACK response.", plftRequest.getBarcode());
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        PLFTResponse plftResponse = new PLFTResponse(true, plftRequest);
        // No subcell is attached, since no ACK was accepted.
        PLFTResponseDataRoam data = new PLFTResponseDataRoam(plftResponse, null);
        plftResponse.setData(data);
        plftResponse.setRoaming(true);
        // Even a NACK carries the roam stage reached so far.
        data.setRoamStageOnAck(plftRequestData.getRoamStage());
        PLDBManager.getSingletonX().clearRoamingInfo(plftRequest.getBarcode());
        trs.sendResponse(plftResponse);
        eslsInRoamingRegistry.remove(plftRequest.getBarcode());
    }

    private void sendTimedOutToPLLayer(PLFTRequest plftRequest) {
        log.debug("L44560 : {} timed out. Sending Timeout response to PL Layer", plftRequest.getBarcode());
        PLFTResponse plftResponse = new PLFTResponse(plftRequest);
        plftResponse.setTimedOut(true);
        trs.sendResponse(plftResponse);
        // Unlike the ACK and NACK paths, no roaming info is cleared in the database here; only the
        // registry entry is dropped.
        eslsInRoamingRegistry.remove(plftRequest.getBarcode());
    }

    private void sendFailedToPLLayer(PLFTRequest plftRequest) {
        log.debug("L65944 : {} failed. Reporting failure to PL layer.", plftRequest.getBarcode());
        PLFTResponse plftResponse = new PLFTResponse(plftRequest);
        plftResponse.setFailed(true);
        trs.sendResponse(plftResponse);
        // As with timeouts, only the registry entry is removed; database roaming info stays.
        eslsInRoamingRegistry.remove(plftRequest.getBarcode());
    }

    private void processNack(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        log.debug("L65908 : {} Response Roam: Nack Response in subcell: {}", plftRequest.getBarcode(), plftRequestData.getCurrentRoamSubcell().getSubcellId());
        // The last subcell of the sweep has answered. In a full sweep an earlier ACK still wins,
        // even though this last answer is a NACK.
        if (!plftRequestData.hasRemainingRoamSubcells()) {
            if (plftRequestData.hasAckResponseBeenReceived()) {
                processAckResponseAfterSweepDone(plftRequest);
            } else {
                // Records the stage as already advanced in processRoamResponse when the sweep
                // ended.
                BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UpdatePLRoamInfo(plftRequestData.getRoamStage().getRoamLevel(),
                        plftRequestData.getRoamStage().getRoamSweep(), plftRequest.getBarcode()));
                // Emptied so the next sweep loads a fresh subcell list in executeRoamRequests.
                plftRequestData.clearRoamSubcells();
                log.debug("L65990 : {} Roam stage changed to Stage: {} ", plftRequest.getBarcode(), plftRequestData.getRoamStage());
                if (plftRequest.getPlRequest().getPriority() == TransmissionPriority.RoamAfterInteractiveLink) {
                    log.debug("L44585 : {} Resetting roam prio to Roaming", plftRequest.getBarcode());
                    // RoamAfterInteractiveLink lasts one sweep; setPriorityIfNotRaised drops it
                    // back to Roaming.
                    plftRequest.getPlRequest().setPriorityIfNotRaised(TransmissionPriority.Roaming);
                }
                // -i- Resets the priority to what it was at the start if it was raised.
                if (plftRequest.getPlRequest().commandDataExists(PrioRaisedFromRequestCancellation.class)) {
                    // getCommandDataAndClear removes the stored value, so a later raise records
                    // the priority afresh.
                    TransmissionPriority prio = plftRequest.getPlRequest().getCommandDataAndClear(PrioRaisedFromRequestCancellation.class).getPrio();
                    plftRequest.getPlRequest().setPriority(prio);
                    log.debug("L44683 : {} Resetting roam prio to {}", plftRequest.getBarcode(), prio);

                }
                // Parked under the level of the stage, which may now differ from the one just
                // finished.
                scheduleRoaming(plftRequest);
            }
        } else {
            log.debug("L66068 : {} Roam: Not all subcells has been processed.", plftRequest.getBarcode());
            // Moves to the next subcell in the list and pings there without waiting for a sweep.
            plftRequestData.popCurrentRoamSubcell();
            transmitRoamRequest(plftRequest);
        }
    }

    private void scheduleRoaming(PLFTRequest plftRequest) {
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        RoamStage stage = plftRequestData.getRoamStage();
        // Placed in the set for its level, and the scheduler store's next fire time for that level
        // is logged.
        roamRegistry.scheduleForNextSweep(plftRequest, stage.getRoamLevel());
        RoamScheduler.logNextFire(scheduleStore, stage.getRoamLevel());
        log.debug("L65912 : {} Scheduling Roaming in: {} ", plftRequest.getBarcode(), plftRequestData.getRoamStage());
    }

    private void executeRoamRequests(PLFTRequest plftRequest) {
        log.debug("L66069 : {} Roam: Starting roam sweep", plftRequest.getBarcode());
        PLFTRequestDataRoam plftRequestData = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        try {
            // Each sweep reads the active subcells anew, so subcells added or removed since the
            // last sweep are taken into account.
            loadSubcellsForRoaming(plftRequestData);
            transmitRoamRequest(plftRequest);
        } catch (TransmissionRequestAddException e) {
            log.warn("L65928 : Unable to transmitt roam request.");
            sendFailedToPLLayer(plftRequest);
        } catch (NoSubcellFoundException e) {
            log.debug("L66093 : {} Unable to load subcells for roaming. " +
                            "No active subcells at this time. Trying again next fast roam sweep.",
                    plftRequest.getBarcode());
            // Retried by the next call of addPostponedAndExecute, from a sweep of any level.
            postponedRequests.add(plftRequest);
        }
    }

    @Override
    public DiagnosticsInfoRoamArbitrator generateDiagnosticsInfo() {
        try {
            DiagnosticsInfoRoamArbitrator result = new DiagnosticsInfoRoamArbitrator();
            // Each label has its own try, so one failing entry shows a stack trace while the
            // others still report their stage.
            eslsInRoamingRegistry.values().forEach(req -> {
                DiagnosticsInfoPLFTRequest diReq = req.generateDiagnosticsInfo();
                PLFTRequestDataRoam data = (PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(req);
                try {
                    DiagnosticsInfoRoamStatus status = new DiagnosticsInfoRoamStatus(
                            data.getRoamStage().getRoamLevel(), data.getRoamStage().getRoamSweep());
                    result.addRoamInfo(req.getBarcode().getBarcode(), diReq, status);
                } catch (RuntimeException ex1 ) {
                    result.addRoamInfo(req.getBarcode().getBarcode(), diReq,
                            new DiagnosticsInfoRoamStatus(ExceptionUtils.getFullStackTrace(ex1)));
                }
            });
            return result;
        } catch (RuntimeException ex) {
            // Covers failures outside a single entry, such as building the result or iterating the
            // registry.
            return new DiagnosticsInfoRoamArbitrator(ExceptionUtils.getFullStackTrace(ex));

        }
    }

    private void loadSubcellsForRoaming(PLFTRequestDataRoam plftRequestData) throws NoSubcellFoundException {
        // Copied into a new list so removeIf below changes only this copy.
        List<Subcell> subcells = new ArrayList<>(subcellService.getAllActiveSubcells());
        // With SINGLE_BASESTATION_ROAM on, only subcells whose basestation name equals that of the
        // request's current subcell remain; with subcells on basestations A and B and the request
        // on A, only A's are kept.
        if (PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.SINGLE_BASESTATION_ROAM)) {
            subcells.removeIf(subcell -> !subcell.getBasestation().getName().equals(plftRequestData.getPlftRequest().getSubcell().getBasestation().getName()));
        }
        // An empty list, either none active or all filtered out, throws so callers postpone the
        // request instead of sending.
        if (subcells.isEmpty()) {
            throw new NoSubcellFoundException("No subcells exists");
        } else {
            plftRequestData.setRoamSubcells(subcells);
        }
    }
}
