/*
 * Accepts label transmission requests, checks and prepares them, and hands them to the subcell
 * service, optionally throttling new price-page requests through a license-driven congestion
 * queue. The constructor reads the license update speed: the unlimited value sends everything
 * straight to the subcell, while any other value starts a background thread that releases queued
 * price requests in six-minute slots, a fixed number per slot. License changes can start that
 * thread, stop it and flush its queue, or change the per-slot count. Per-category waiting counters
 * go up when a request reaches the subcell and down when it is discarded, retransmitted or
 * answered, and each change is published to the server status service. Responses arriving through
 * sendResponse are counted, their post-transmission jobs are dispatched, and they are passed to
 * the label service.
 */
package se.tortevio.plframetransmission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcher;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfo;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTime;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoTransmissionRequestService;
import se.tortevio.bootloader.diagnostics.GeneratesDiagnosticsInfo;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.TransmissionSpeedEnhancements;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.license.LicenseChangedCallback;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.roam.IRoamArbitrator;
import se.tortevio.plframetransmission.roam.RoamArbitrator;
import se.tortevio.pricerlabel.NextTransmitTimeService;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.exception.NoFallbackProtocolException;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * As the Runnable, run is the body of the congestion queue thread; as the license callback,
 * licenseChanged reacts to update speed changes; the diagnostics method reports the queue state.
 */
@Service("TransmissionRequestService")
public class TransmissionRequestServiceImpl implements TransmissionRequestServiceInternal, Runnable, LicenseChangedCallback, GeneratesDiagnosticsInfo {

    // LOGGER
    private static final Logger log = LogManager.getLogger(TransmissionRequestServiceImpl.class);

    // LOCAL VARIABLES
    private final IRoamArbitrator roamArbitrator;
    private final SubcellServiceInternal subcellService;
    private final LicenseServiceInternal licenseService;
    private final ServerStatusServiceInternal serverStatusService;
    private final NextTransmitTimeService nextTransmitTimeService;
    private final PricerLabelServiceInternal plService;

    // CONGESTION
    private static final long UNLIMITED_UPDATE_SPEED = Long.MAX_VALUE;
    /**
     * With slotsPerHour at ten, six-minute slots cover exactly one hour, so dividing the hourly
     * licensed speed by slotsPerHour gives the budget for one slot.
     */
    private static final long slotsSizeMs = 6 * 60 * 1000;      // No of ms in each timeslot
    private static final long slotsPerHour = 10;     // No of timeslots per hour
    private volatile boolean useQueue;              	// This indicator tell the system should use the queue or not.
    /**
     * Licensed hourly speed divided by slotsPerHour using integer division, e.g. 3000 per hour
     * gives 300 per slot; read by the queue thread and rewritten by licenseChanged.
     */
    private volatile long requestsPerSlot;        		// No of request from queue to be added to subcell, per time slot.
    /**
     * Epoch milliseconds; starting at zero makes the first recalculation align slot ends to
     * multiples of slotsSizeMs since the epoch.
     */
    private volatile long currentTimeSlotEnd = 0L;  	// When the current timeslot will end
    /**
     * Decremented only by the queue thread and reset to requestsPerSlot on every recalculation of
     * the slot end.
     */
    private volatile long remainingRequestsInCurrentSlot;    // No of requests remaining to sent to subcell in current timeslot.
    /**
     * Null whenever the queue is not in use; licenseChanged interrupts it, joins it and clears it
     * when switching to unlimited speed.
     */
    private Thread queueReader;
    /**
     * Read by the queue thread after each interrupt and sleep so it can tell a shutdown request
     * from a stray interrupt.
     */
    private volatile boolean sendAndQuit = false;	// Indicating if thread should quit.
    /**
     * Holds only new price-page requests while useQueue is set; its size is published as the
     * congestion value on every add and take.
     */
    private final PricerBlockingQueue<PLFTRequest> requestsQueue =
            new PricerBlockingQueue<>("TransmissionsQueue");

    // SERVER STATUS
    private final AtomicLong numberOfTrans = new AtomicLong(0L);      	// Updates total
    /**
     * The waiting counters go up by one when a request reaches the subcell and down by one when it
     * is answered, discarded or sent for retransmission; each new value is published under the
     * matching status key.
     */
    private final AtomicLong waitingForPreload = new AtomicLong(0L);  	// Updates waiting for preload
    private final AtomicLong waitingForPrice = new AtomicLong(0L);  	// Updates waiting for price
    private final AtomicLong waitingForInfo = new AtomicLong(0L);   	// Updates waiting for info
    private final AtomicLong waitingForOff = new AtomicLong(0L);    	// Updates waiting for off
    private final AtomicLong waitingForNVB = new AtomicLong(0L);    	// Updates waiting not view-based
    private final AtomicLong waitingForBroadcast = new AtomicLong(0L);  // Updates waiting for broadcast

    /**
     * Runs the post-transmission jobs drained from each response's label request.
     */
    private BackgroundJobDispatcher dispatcher;

    /**
     * Fields are assigned before setUpQueueHandling because that method reads licenseService and
     * may start the queue thread, which uses subcellService and serverStatusService; the listener
     * is registered last, once the queue state exists. The roam arbitrator receives this instance
     * and the subcellService parameter directly.
     */
    @Autowired
    public TransmissionRequestServiceImpl(SubcellServiceInternal subcellService,
                                          ServerStatusServiceInternal serverStatusService,
                                          LicenseServiceInternal licenseService,
                                          SchedulerStore scheduleStore,
                                          NextTransmitTimeService nextTransmitTimeService,
                                          PricerLabelServiceInternal plService,
                                          BackgroundJobDispatcher dispatcher)

            throws InitializationException {

        this.nextTransmitTimeService = nextTransmitTimeService;
        this.plService = plService;
        this.roamArbitrator = new RoamArbitrator(this, subcellService, serverStatusService,
                scheduleStore);
        this.subcellService = subcellService;
        this.serverStatusService = serverStatusService;
        this.licenseService = licenseService;
        this.dispatcher = dispatcher;

        setUpQueueHandling();

        licenseService.addListener(this);
    }

    @Override
    public void init() {
        // Keeps the lifetime total across restarts: a stored value is parsed from its string form,
        // e.g. "1523" gives 1523, while a missing value is first written as zero.
        Object tmp = serverStatusService.getValue(ServerStatusSubsystem.PLFT,
                ServerStatusKey.TOTAL_UPDATES);

        Long val;

        if (tmp == null) {
            serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                    ServerStatusKey.TOTAL_UPDATES, 0);
            val = 0L;
        } else {
            val = Long.parseLong(tmp.toString());
        }

        numberOfTrans.set(val);

        // The waiting values are zeroed so the published figures match the in-memory counters,
        // which start at zero with each instance; the roam value is reset too although no counter
        // in this class tracks it.
        serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                ServerStatusKey.WAITING_FOR_BROADCAST, 0L);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                ServerStatusKey.WAITING_FOR_PRELOAD, 0L);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                ServerStatusKey.WAITING_FOR_PRICE, 0L);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_INFO,
                0L);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.WAITING_FOR_OFF,
                0L);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                ServerStatusKey.WAITING_FOR_NON_VIEW_BASED, 0L);
        serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                ServerStatusKey.WAITING_FOR_ROAM, 0L);
    }

    /**
     * Called from licenseService when license is updated.
     * <p>
     * if switching to non-limited speed -> flush queue-> perform transmissions without this
     * quarantine
     * if switching to limited, and initial start was non-limited -> start queue handling threads
     * with limited speed
     */
    @Override
    public void licenseChanged() {
        // Long.MAX_VALUE from the license marks unlimited speed; any other value means throttled.
        if (licenseService
                .getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED) == UNLIMITED_UPDATE_SPEED) {

            // Switching over to unlimited
            if (useQueue) {
                // useQueue is cleared first so requests arriving during the flush skip the queue
                // and go straight to the subcell.
                useQueue = false;
                // The flag is set before the interrupt so run treats the interrupt as a shutdown
                // request and returns instead of waiting again.
                sendAndQuit = true;

                queueReader.interrupt();

                // join is retried until the thread has ended, ignoring interrupts of the calling
                // thread, so the queue is not drained while the reader might still take from it.
                while (queueReader.isAlive()) {
                    try {
                        queueReader.join();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }

                queueReader = null;
                sendAndQuit = false;

                // Leftover price requests are sent here on the caller's thread with no slot limit;
                // a request the subcell refuses gets a fail response, and its waiting counter is
                // raised either way, as in run.
                while (requestsQueue.size() > 0) {
                    PLFTRequest plftRequest = requestsQueue.waitForElement();

                    serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                            ServerStatusKey.TRANSMISSION_CONGESTION, requestsQueue.size());

                    try {
                        subcellService.addPLFTRequest(plftRequest);
                    } catch (TransmissionRequestAddException e) {
                        plftRequest.sendFailResponse();
                    }

                    updateServerStats(plftRequest, true);
                }
            }
        } else if (!useQueue) {
            // Throttled speed while no queue is active starts the reader thread with the new
            // per-slot budget.
            startCongestionQueue();
        } else if (requestsPerSlot != licenseService
                .getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED) / slotsPerHour) {

            // if license updated, but queue was already filled, update timeslot size
            requestsPerSlot = licenseService
                    .getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED) / slotsPerHour;
            // Restarting the slot applies the new budget at once; when now lies before the current
            // end the remainder is negative, so the new end lands one slot beyond the old one,
            // e.g. now 1,000,000 with end 1,080,000 gives 1,440,000.
            recalcTimeslotEndTime(System.currentTimeMillis());

        }
    }

    /**
     * Used to check if congestion queue handling ought to be used.
     */
    private void setUpQueueHandling() throws InitializationException {
        // Called only from the constructor, so useQueue is still false on entry; unlimited speed
        // leaves the queue unused and creates no thread.
        if (licenseService
                .getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED) == UNLIMITED_UPDATE_SPEED) {
            useQueue = false;
            queueReader = null;
            sendAndQuit = false;
        } else {
            startCongestionQueue();
        }
    }

    /**
     * Start the congestion queue handler thread.
     */
    private void startCongestionQueue() {
        // Budget and slot end are set before the thread starts so its first iteration sees a valid
        // slot; with 3000 per hour the budget is 300 requests per six-minute slot.
        requestsPerSlot = licenseService
                .getFeatureValue(LicenseFeature.HIDDEN_FEATURE_UPDATE_SPEED) / slotsPerHour;

        // use queue
        useQueue = true;

        // Start reading queue
        recalcTimeslotEndTime(System.currentTimeMillis());

        queueReader = new Thread(this, "TransCongestionQueue");
        queueReader.start();

        sendAndQuit = false;
    }

    /**
     * Recalculates the current time slot end and the number of requests that shall be sent to
     * subcell in current/next time slot
     *
     * @param now the current time, in ms since the epoch.
     */
    private void recalcTimeslotEndTime(long now) {
        // Finds how far now lies into the slot grid anchored at the previous end and moves the end
        // to the next boundary. Example: end 0 and now 1,000,000 ms give a remainder of 280,000
        // and a new end of 1,080,000. The full budget is restored each time, whether or not the
        // slot actually changed.
        final long msPastLastSlot = (now - currentTimeSlotEnd) % slotsSizeMs;

        currentTimeSlotEnd = now - msPastLastSlot + slotsSizeMs;
        remainingRequestsInCurrentSlot = requestsPerSlot;
    }

    /**
     * Method called when a roam request is issued.
     */
    @Override
    public void registerRoamRequest(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        // The request is armed before the arbitrator sees it; this path skips the checks, queuing
        // and waiting counters of addForTransmission.
        plftRequest.arm();
        roamArbitrator.registerRoamRequest(plftRequest);
    }

    @Override
    public IRoamArbitrator getRoamArbitrator() {
        return roamArbitrator;
    }

    @Override
    public void addForRetransmission(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        // Retransmissions bypass the congestion queue and first release their previous waiting
        // count.
        addForTransmission(plftRequest, true);
    }

    /**
     * When this method is called, the PLFTRequest has been discarded. Update stats
     * so no resources are leaked.
     */
    @Override
    public void plftDiscarded(PLFTRequest plftRequest) {
        // Decrements the waiting counter for the request's category, balancing the increment made
        // when it reached the subcell.
        updateServerStats(plftRequest, false);
    }

    @Override
    public void addForTransmission(PLFTRequest plftRequest) throws TransmissionRequestAddException {
        addForTransmission(plftRequest, false);
    }

    /**
     * This method add requests for transmission or retransmission. The difference between
     * transmission and retransmission is that in the latter, server stats are updated.
     */
    private void addForTransmission(PLFTRequest plftRequest, boolean retrans)
            throws TransmissionRequestAddException {
        // Steps run in a fixed order: null check, test-mode shortcuts, empty data check, stats
        // release for retransmissions, next-time reset, arming, ready-state check, subcell and
        // protocol checks, then timing and dispatch; a failed check throws before the request
        // reaches the subcell or the queue.
        if (plftRequest == null) {
            log.warn("L67471 : Internal error, cannot register null PLFTRequest for transmission");
            throw new TransmissionRequestAddException("Got null PLFTRequest");
        }

        log.debug("L52228 : {} Added request for transmission. RequestId: {}, next transmit time: {}",
                plftRequest.getBarcode(), plftRequest.getId(), DateUtil.getDateStringIncludingMilliSecondsFromDate(
                        new Date(plftRequest.getNextTransmitTime()))
        );

        // When transmissions are ignored, respond at once as if the request was sent
        if(TransmissionSpeedEnhancements.ignoreTransmission()) {
            // The shortcut builds a response without sending anything and feeds it straight to
            // sendResponse, so the label service processes it like any returned response.
            final PLFTResponse response = new PLFTResponse(plftRequest);
            plftRequest.arm();
            plftRequest.getData(null);
            sendResponse(response);
            return;
        }

        // If in bench test mode (for transmission speed controls) send without any timing restrictions
        if (TransmissionSpeedEnhancements.useZeroTimes(plftRequest.getBarcode().getPLTypeId())) {
            // Bench mode clears both the request's minimum interval and the stored next transmit
            // time for this barcode so no delay applies.
            plftRequest.setMinimumTransmitInterval(0);
            nextTransmitTimeService.updateNextTransmitTime(plftRequest.getBarcode(), 0L);
        }

        // A request whose data holds nothing to transmit is rejected before any state or stats
        // change for new transmissions.
        if (!plftRequest.getData(null).haveDataToTransmit()) {
            log.warn("L26024 : {} Got zero sized frame set", plftRequest.getBarcode().getBarcode());
            throw new TransmissionRequestAddException("Got null or zero sized frame set for PLBARCODE: "
                    + plftRequest.getBarcode());
        }

        if (retrans) {
            log.debug("L44688 : {} PLFTRequest {} registered for retransmission.",
                    plftRequest.getBarcode(), plftRequest);
            // A retransmitted request was counted as waiting when first sent, so it is decremented
            // here and counted again when queueRequest hands it to the subcell, leaving the total
            // unchanged.
            updateServerStats(plftRequest, false);
        }

        // Sanity check - reset the next transmit time if it lies more than 20 minutes ahead
        if (plftRequest.getNextTransmitTime() - System.currentTimeMillis() > 20 * 60 * 1000L) {
            log.debug("L66006 : Next transmit time for ESL: " + plftRequest.getBarcode() + " too large: "
                    + new Date(plftRequest.getNextTransmitTime()).toString() + ". Resetting to current time + "
                    + "specified recharge, value:"
                    + new Date(System.currentTimeMillis() + plftRequest.getMinimumTransmitInterval()).toString());
            // A next time more than 1,200,000 ms ahead is replaced: setting the last transmit time
            // to now before updateNextTransmitTime bases the new next time on the current moment.
            plftRequest.setLastTransmitTime(System.currentTimeMillis());
            plftRequest.updateNextTransmitTime();
        }

        // Increment number of transmissions here (non-roam)
        plftRequest.incNumbetOfTransmissions();

        plftRequest.arm();

        // The view details are gathered only when debug logging is on.
        if (log.isDebugEnabled()) {
            // Requests without a view log this placeholder instead of null.
            Object viewInfo = "<Non view-based transmission>";

            if (plftRequest.getViewInfo() != null) {
                viewInfo = plftRequest.getViewInfo();
                log.debug("A43596 : {} {} is transmitted ", plftRequest.getBarcode(),
                        plftRequest.getViewInfo().getType());
            }

            log.debug("A44589 : {} Sending to PLFT with PLFTRequestType: {}",
                    plftRequest.getBarcode(), plftRequest.getPLRequestType());
            log.debug("L43605 : {} Sending to PLFT, PLFTRequest ID: {}, command Type: {}, ViewInfo: {}, PLRequestId: {}, Earliest transmission time: {}/{}",
                    plftRequest.getBarcode(), plftRequest.getId(), plftRequest.getPLRequestType(),
                    viewInfo, plftRequest.getPlRequest().getId(), plftRequest.getNextTransmitTime(),
                    DateUtil.getDateStringIncludingMilliSecondsFromDate(
                            new Date(plftRequest.getNextTransmitTime()))
            );
        }

        // Info pages adjust their label request's priority before being dispatched.
        if (plftRequest.getViewInfo() != null && plftRequest.getViewInfo().getType() == ViewType.INFO) {
            plftRequest.getPlRequest().adjustPrioForInfoPage();
        }

        try {
            // The predicate is evaluated with the request's state, and the action throws when that
            // state is anything other than READY; the catch below rethrows that exception
            // unchanged and wraps any other exception type in a PricerRuntimeException.
            plftRequest.getStateAndExecuteLocked(s -> s != PLFTRequestState.READY, () -> {
                log.debug("L44412 : {} Trying to add non-ready request", plftRequest.getBarcode());
                throw new TransmissionRequestAddException("Trying to add non-ready request");
            });
        }
        catch(Exception e) {
            if (e instanceof TransmissionRequestAddException) {
                throw (TransmissionRequestAddException) e;
            }
            log.debug("L44411 : Unexpected exception type: {}", e.getClass().getName());
            throw new PricerRuntimeException("Unexpected exception type", e);
        }

        // A request without a subcell cannot be routed, so it is rejected before the protocol
        // checks, which need the subcell's base station.
        if (plftRequest.getSubcell() == null) {
            log.error("E26120 : Request not queued for transmission. Subcell Does not Exist "
                    + "PLFTRequest PLBarcode : {} RequestId : {}", plftRequest.getBarcode(), plftRequest
                    .getId());
            throw new TransmissionRequestAddException("Request not queued for transmission. Subcell "
                    + "Does not Exist PLFTRequest PLBarcode : " + plftRequest.getBarcode() + " RequestId : "
                    + plftRequest.getId());
        }

        // see if protocol is supported
        if (!plftRequest.getSubcell().getBasestation().supportsProtocol(
                plftRequest.getActiveProtocol())) {
            log.debug("L67262 : {} Primary protocol {} not supported by BS. Trying fallbackprotocol.",
                    plftRequest.getBarcode(), plftRequest.getActiveProtocol());

            // When the base station lacks the active protocol, the label request's fallback is
            // fetched and tested; no fallback at all raises NoFallbackProtocolException, which is
            // rethrown as an add failure with the original as cause.
            try {
                if (!plftRequest.getSubcell().getBasestation().supportsProtocol(
                        plftRequest.getPlRequest().getFallbackProtocolAndPop())) {
                    log.warn("L67281 : {} Fallback protocol {} not supported by BS. Failing ESL.",
                            plftRequest.getBarcode(), plftRequest.getActiveProtocol());
                    throw new TransmissionRequestAddException("Fallback protocol not supported by BS. Failing ESL");
                } else {
                    log.debug("L67277 : {} Fallback protocol: {} OK for use.",
                            plftRequest.getBarcode(), plftRequest.getActiveProtocol());
                }
            } catch (NoFallbackProtocolException ex) {
                log.warn("L67261 : {} No Fallback protocol exists (and primary protocol not supported "
                                + "by BS. Failing ESL.",
                        plftRequest.getBarcode());
                throw new TransmissionRequestAddException("No Fallback protocol exists (and primary "
                        + "protocol not supported by BS. Failing ESL.", ex);
            }
        }

        // Timing is computed only for requests that passed every check, right before dispatch.
        setupTransmissionTimes(plftRequest);
        queueRequest(plftRequest, retrans);
    }

    /**
     * Estimates airtime by summing each frame's time under the first protocol of the label
     * request, e.g. frames of 2000, 1500 and 500 µs give 4000 µs. Data is first requested for the
     * base station's type, then read back through getData(null). Missing frames or protocols
     * return early and leave the calculated time untouched, which sendResponse later logs.
     */
    private void setupTransmissionTimes(PLFTRequest plftRequest) {
        plftRequest.getData(plftRequest.getSubcell().getBasestation().getType().getBsType());

        if (useQueue) {
            log.debug("L44871 : {} Using congestion queue, total remaining transmission time not "
                    + "accurate!", plftRequest.getBarcode());
        }

        ArrayList<Frame> frames = plftRequest.getData(null).getFrames();

        if (frames == null) {
            log.debug("L44867 : {} No frames to generate transmission times from", plftRequest.getBarcode());
            return;
        }

        final List<ProtocolSpecification> prots = plftRequest.getPlRequest().getProtocols();

        if (prots == null || prots.isEmpty()) {
            log.debug("L44869 : {} No current protocol, unable to generate transmission times.",
                    plftRequest.getBarcode());
            return;
        }

        // Only the first protocol in the list is used for every frame.
        final ProtocolSpecification prot = prots.iterator().next();

        // Calculate transmission times
        long plftRequestTime = 0L;

        for (final Frame frame : frames) {
            final long frameTime = frame.calculateTransmissionTime(prot);
            plftRequestTime += frameTime;
        }

        plftRequest.setCalculatedTransTime(plftRequestTime);

        log.debug("L44870 : {} Calculated transmission time: {} µs", plftRequest.getBarcode(),
                plftRequestTime);
    }

    /**
     * Depending on the congestion queue handling, the request is either added or queued.
     *
     * @param plftRequest The PLFTRequest to added or queued for transmission.
     * @param retrans     Boolean value for whether request is a retransmission.
     * @throws TransmissionRequestAddException if request cannot be added or queued for transmission.
     */
    private void queueRequest(PLFTRequest plftRequest, boolean retrans)
            throws TransmissionRequestAddException {
        // Only new price-page requests are throttled while the queue is active; retransmissions,
        // other view types, requests without a view and unlimited mode go straight to the subcell.
        // Queued requests are counted as waiting only when the reader thread passes them on, not
        // when they enter the queue. A subcell refusal propagates to the caller without touching
        // the counters.
        if (!retrans && useQueue && plftRequest.getViewInfo() != null && plftRequest.getViewInfo()
                .getType() == ViewType.PRICE) {
            log.debug("L67484 : {} Adding to congestion queue", plftRequest.getBarcode());
            requestsQueue.add(plftRequest);

            serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey
                    .TRANSMISSION_CONGESTION, requestsQueue.size());
        } else {
            subcellService.addPLFTRequest(plftRequest);
            updateServerStats(plftRequest, true);
        }
    }

    /**
     * Only used when handling of congestion-queue is active. Central method for dispatching requests that
     * are waiting in the queue (price-transmissions only).
     */
    @Override
    public void run() {
        // Body of the reader thread, which exits when sendAndQuit is seen or when anything is
        // thrown. Each request taken uses one unit of the slot budget; with a budget of 300, the
        // first 300 in a slot pass at once and the 301st sleeps until the slot end, after which a
        // fresh slot of 300 opens and it uses one.
        try {
            while (!sendAndQuit) {
                PLFTRequest plftRequest;

                try {
                    // Blocks until a request arrives; an interrupt without the quit flag is
                    // treated as stray and the loop waits again.
                    plftRequest = requestsQueue.waitForElementPossibleInterrupt();

                    log.debug("L67486 : {} Read from congestion queue", plftRequest.getBarcode());

                    serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey
                            .TRANSMISSION_CONGESTION, requestsQueue.size());
                } catch (InterruptedException e) {
                    if (sendAndQuit) {
                        return;
                    }

                    // If not interrupted due to quit-flag, continue...
                    continue;
                }

                final long now = System.currentTimeMillis();

                // Is current slot over, recalculate
                if (now > currentTimeSlotEnd) {
                    // A request taken after the slot ended opens a new slot aligned to the slot
                    // grid, restoring the full budget.
                    recalcTimeslotEndTime(now);
                }

                // Wait for current slot if none remaining
                if (remainingRequestsInCurrentSlot <= 0) {
                    // Sleep is retried until the slot end because interrupts are swallowed; a quit
                    // request breaks out early, but the request already taken is still dispatched
                    // below before the loop ends.
                    while (System.currentTimeMillis() < currentTimeSlotEnd) {
                        try {
                            log.debug("L67487 : {} Too many price request transmitted in this slot, waiting for next. Sleeping until: {}",
                                    plftRequest.getBarcode(), new Date(currentTimeSlotEnd));

                            // Recomputed on each pass because a sleep may be cut short by an
                            // interrupt.
                            final long sleepTime = currentTimeSlotEnd - System.currentTimeMillis();
                            if (sleepTime > 0) {
                                Thread.sleep(sleepTime);
                            }
                        } catch (InterruptedException e) {
                            // Ignore
                        }

                        if (sendAndQuit) {
                            break;
                        }
                    }

                    recalcTimeslotEndTime(System.currentTimeMillis());
                }

                remainingRequestsInCurrentSlot--;

                log.debug("L67488 : {} Requests remaining in this timeslot: {}",
                        plftRequest.getBarcode(), remainingRequestsInCurrentSlot);

                try {
                    // Refused requests get a fail response; the waiting counter is raised in both
                    // cases, matching the flush in licenseChanged.
                    subcellService.addPLFTRequest(plftRequest);
                } catch (TransmissionRequestAddException e) {
                    plftRequest.sendFailResponse();
                }

                updateServerStats(plftRequest, true);
            }
        } catch (Throwable t) {
            // Any throwable, errors included, ends the reader thread after this warning.
            log.warn("L67483 : Exception in handling queue for TransmissionRequestService", t);

        }
    }

    /**
     * This method updates the server stats for a given PLFTRequest. There are two versions for
     * updating values, one for request coming in another for request exiting the subcell.
     */
    private void updateServerStats(final PLFTRequest plftRequest, boolean sending) {
        // Update stats
        if (plftRequest.getPlRequest().getBarcode().isBroadcastESL()) {
            // The first matching category wins: broadcast labels, then preload-related requests,
            // then non-roaming requests by view type, where price, info and off have their own
            // counters and any other or missing view counts as non-view-based. Roaming requests
            // that are neither broadcast nor preload change no counter. The counter moves by +1
            // when sending is true and -1 otherwise, and its new value is published.
            serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                    ServerStatusKey.WAITING_FOR_BROADCAST,
                    waitingForBroadcast.addAndGet(sending ? 1L : -1L));
        } else if (plftRequest.getPlRequest().getRequestType().isPreloadRelated()) {
            serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                    ServerStatusKey.WAITING_FOR_PRELOAD, waitingForPreload.addAndGet(sending ? 1L
                            : -1L));
        } else if (!plftRequest.getPlRequest().isOfType(PLRequestType.ROAMING)) {
            // A view with a null type falls through to the non-view-based counter, like a request
            // with no view.
            if (plftRequest.getViewInfo() != null && plftRequest.getViewInfo().getType() != null) {

                // If it is a price page...
                if (plftRequest.getViewInfo().getType() == ViewType.PRICE) {
                    serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                            ServerStatusKey.WAITING_FOR_PRICE, waitingForPrice.addAndGet(sending ? 1L
                                    : -1L));
                } else if (plftRequest.getViewInfo().getType() == ViewType.INFO) {
                    serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                            ServerStatusKey.WAITING_FOR_INFO, waitingForInfo.addAndGet(sending ? 1L
                                    : -1L));
                } else if (plftRequest.getViewInfo().getType() == ViewType.OFF) {
                    serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                            ServerStatusKey.WAITING_FOR_OFF, waitingForOff.addAndGet(sending ? 1L : -1L));
                } else {
                    serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                            ServerStatusKey.WAITING_FOR_NON_VIEW_BASED,
                            waitingForNVB.addAndGet(sending ? 1L : -1L));
                }
            } else {
                serverStatusService.setValue(ServerStatusSubsystem.PLFT,
                        ServerStatusKey.WAITING_FOR_NON_VIEW_BASED,
                        waitingForNVB.addAndGet(sending ? 1L : -1L));
            }

        }
    }

    /**
     * This method is called by plft layer when it has succeeded or failed to deliver a message and wants
     * to return it. The response is passed on to the PL service for further processing.
     */
    @Override
    public void sendResponse(final PLFTResponse response) {
        // Runs for delivered and failed transmissions and for the shortcut in addForTransmission;
        // the request leaves the transmission layer before counting and stats.
        PLFTRequest plftRequest = response.getPlftRequest();

        plftRequest.removeFromTransmissionLayer();

        ViewInfo viewInfo = plftRequest.getViewInfo();
        // Only info and price pages raise the total; off pages and responses without a view do
        // not.
        if (viewInfo != null && (viewInfo.getType() == ViewType.INFO || viewInfo.getType() ==
                ViewType.PRICE)) {
            // Only info and price pages count as transmissions
            long num = numberOfTrans.incrementAndGet();
            serverStatusService.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TOTAL_UPDATES, num);
        }

        log.debug("L44872 : {} Transmitted request. Time: {} µs", plftRequest.getBarcode(),
                plftRequest.getCalculatedTransTime());

        log.debug("L66054 : {} Response received from plft, [RFT]: [{}] - processing continues in PL",
                plftRequest.getBarcode(), response.rftState());

        // Balances the increment made when the request reached the subcell.
        updateServerStats(plftRequest, false);

        // Post-transmission jobs are handed to the dispatcher before the label service processes
        // the response, so they are queued even if that processing throws.
        response.getPlRequest().drainPostTransmissionSQLs().forEach(j -> dispatcher.addBackgroundJob(j));
        plService.processResponse(response);
    }

    @Override
    public void executeFullRoaming() {
        // Delegates to the arbitrator created in the constructor.
        roamArbitrator.executeFullRoaming();
    }

    @Override
    public void addDiagnosticsInfo(DiagnosticsInfo info) {
        // Each volatile field is read separately, so the snapshot may mix values from before and
        // after a concurrent change. A RuntimeException while gathering, including one from the
        // arbitrator, replaces the whole entry with its stack trace so diagnostics still carry
        // something.
        try {
            DiagnosticsInfoTransmissionRequestService result = new
                    DiagnosticsInfoTransmissionRequestService(useQueue, requestsPerSlot,
                    new DiagnosticsInfoTime(currentTimeSlotEnd), remainingRequestsInCurrentSlot, sendAndQuit,
                    requestsQueue.size());
            result.setRoamArbitrator(roamArbitrator.generateDiagnosticsInfo());
            info.setTransmissionRequestService(result);
        } catch (RuntimeException ex) {
            info.setTransmissionRequestService(new DiagnosticsInfoTransmissionRequestService(
                    ExceptionUtils.getFullStackTrace(ex)));
        }

    }

}
