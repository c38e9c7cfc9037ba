/*
 * Drives IR frame traffic for one basestation: callers queue commands into a request queue, a
 * single Transmitter thread writes their frames to the communication port, and commands that
 * expect an ack wait in a bounded map keyed by a one-byte id until addResponse matches the
 * basestation's reply. boot must run first, since it opens the serial or Ethernet port, builds the
 * transmitter and starts its thread. An ownership flag lets only one of IR transmission or
 * basestation maintenance hold the basestation at a time for the entry points that check it.
 * prepareTransmission may block on a semaphore until an optional false ack test has finished.
 * Failures switch the basestation to FAULTY under a lock shared with response handling and start a
 * recovery thread, and rebootNeeded escalates from a transceiver boot to a basestation boot.
 */
package se.tortevio.infrastructure.basestation.ir;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.concurrent.BackgroundJobDispatcherImpl;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.TransmissionSpeedEnhancements;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestation.BsConnectionException;
import se.tortevio.infrastructure.basestation.BsRecoverThread;
import se.tortevio.infrastructure.basestation.CommunicationPort;
import se.tortevio.infrastructure.basestation.EthernetPort;
import se.tortevio.infrastructure.basestation.SerialPort;
import se.tortevio.infrastructure.basestation.StateListener;
import se.tortevio.infrastructure.basestation.TransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.commands.BSInitStatusCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.BsBootTRXCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.IRBsResetBsCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRBsStopWakeupPaddingCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRCalibrationCommandChain;
import se.tortevio.infrastructure.basestation.ir.commands.IRMaskSubcellCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRTransmissionCmd;
import se.tortevio.infrastructure.basestation.ir.commands.IRWakeupCmd;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.infrastructure.basestationframecommunication.TRX50FWFileFilter;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.FalseAckStats;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestState;
import se.tortevio.plframetransmission.scheduling.TransmissionInfo;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * This class handles the transmission of frames. There is one queue for
 * incoming requests named "requestQueue", which is consumed by the
 * Transmitter instance.
 *
 * The transmitter will fetch elements from the queue and serially process them.
 * Each request that expects an ack is added to a map, "sentToBasestation"; this map
 * limits the number of requests that are outstanding on the basestation
 * (5 or 10 depending on the basestation model).
 *
 * For each response from the basestation the "addResponse" method will be
 * called. The method will then look up the request to get the PLFTRequest of
 * the request and hand the response over to it.
 */
public class IRTransmissionEngine implements TransmissionEngine {

    private static final Logger log = LogManager.getLogger(IRTransmissionEngine.class);

    private CommunicationPort comPort;

    private final Basestation basestation;

    /**
     * The single FIFO feed for the Transmitter thread; most commands enter through addRequest,
     * while boot adds its init status chain directly.
     */
    private final PricerBlockingQueue<IRCommand> requestQueue;

    /**
     * Commands awaiting an ack, keyed by the 0–254 id that Transmitter.getInjectId writes into
     * their frame; addResponse removes entries by the id read back from the response, and the
     * constructor sets the capacity to 5 or 10.
     */
    private final TransferMap<Integer, IRCommand> sentToBasestation;

    private Transmitter transmitter;

    private Thread transmitterThread = null;

    private Map<String, byte[]> transmissionProtocols;

    private List<Transceiver> transceivers;

    /**
     * Becomes true only through the wakeup command's callback set up in prepareTransmission, and
     * false as soon as stopTransmission queues the stop frame, not when that frame is actually
     * sent.
     */
    private boolean transmitting = false;

    private FalseAckStats falseAckStats;

    private StateListener stateListener;

    private boolean trx50NeedUpgrade = false;

    private SystemParameterInternal systemParameter;

    private boolean allTrxSelfLoaded = true;

    /**
     * Reboot bookkeeping for rebootNeeded; cleared when allTRXinAppMode finds every transceiver in
     * application mode.
     */
    private RecoverFailCounter trxFailCounter = new RecoverFailCounter();

    /**
     * Starts with no permits, so the acquire in prepareTransmission blocks until
     * handleFalseAckTest releases one on the last false ack test frame.
     */
    private Semaphore semaphore = new Semaphore(0);

    /**
     * Decides whether IR transmission or basestation (Infra) commands may currently queue work
     * through the ownership-checking methods.
     */
    private BsOwnership bsOwner = new BsOwnership();

    private BsRecoverThread bsRecover = null;

    private final TransmissionTimeCounterService transmissionTimeCounterService;

    /**
     * Held by both sendResponse and setBsToFailMode, so a response is never processed while the
     * basestation state is being switched to FAULTY, and the other way round.
     */
    private ReentrantLock bsFailLock = new ReentrantLock();

    /**
     * The Transmitter holds the write side while it handles one command, so anyRequestOnQueue,
     * holding the read side, waits until that command's frames are sent instead of reading the
     * queue and map mid-send.
     */
    private ReentrantReadWriteLock sendFrameLock = new ReentrantReadWriteLock();

    public IRTransmissionEngine(Basestation basestation,
                                SystemParameterInternal systemParameter,
                                InfrastructureServiceInternal infraService,
                                StateListener stateListener,
                                List<Transceiver> transceivers,
                                TransmissionTimeCounterService transmissionTimeCounterService) {

        falseAckStats = new FalseAckStats();
        this.basestation = basestation;
        this.requestQueue = new PricerBlockingQueue<>("RequestQueue - " + basestation.getName());

        //we have old models of basestations and nano TRX that can have only few commands on the queue to BS
        if (basestation.getType().isOldModel() || basestation.getType().isOldNanoTRX(basestation.getHardwareId())) {
            this.sentToBasestation = new TransferMap<>(5);
        } else {
            this.sentToBasestation = new TransferMap<>(10);
        }

        this.transmissionProtocols = infraService.getIrInfrastructureFactory().getTransmissionProtocols();
        this.stateListener = stateListener;
        // Wrapped in a synchronized list, so single calls on it from different threads are
        // serialised.
        this.transceivers = Collections.synchronizedList(transceivers);
        this.systemParameter = systemParameter;
        // Reports NOT_CONNECTED at once; boot later moves the state on to BOOTING or FAULTY.
        stateListener.update(BasestationState.NOT_CONNECTED);
        this.transmissionTimeCounterService = transmissionTimeCounterService;
    }

    /**
     * Depends on comPort, which only boot assigns, so this must not be called before boot has run.
     */
    @Override
    public boolean isConnected() {
        return comPort.isConnected();
    }

    /**
     * Builds a fresh port and transmitter on each call. A valid serial address gets a SerialPort,
     * closing any previous port first; any other address gets an EthernetPort. On a connection
     * failure the state becomes FAULTY and a recovery thread is started with the startup flag set.
     */
    @Override
    public void boot() {
        if (SerialPort.isValidSerialAddress(basestation.getAddress())) {
            if (comPort != null) {
                comPort.close();
            }

            comPort = new SerialPort(basestation);
        } else {
            comPort = new EthernetPort(basestation);
        }
        try {
            comPort.connect();
            stateListener.update(BasestationState.BOOTING);
            // Stops the previous transmitter loop and drops its thread reference, so
            // startTransmissionInternal below creates a new thread; the old loop sees the volatile
            // run flag cleared at its next check.
            if (transmitter != null) {
                transmitter.terminate();
            }
            if (transmitterThread != null) {
                transmitterThread.interrupt();
                transmitterThread = null;
            }
            // The new transmitter gets the same request queue and sentToBasestation as its
            // predecessor, so commands still queued remain there for it.
            transmitter = new Transmitter(requestQueue, sentToBasestation, comPort, this,
                    sendFrameLock.writeLock());
        } catch (BsConnectionException ex) {
            log.warn("L80145 : Failed to connect to basestation " + basestation.getName().getName()
                    + " on address " + basestation.getAddress() + " : " + ex.getMessage());
            stateListener.update(BasestationState.FAULTY);
            startRecoverThread(true);
        }

        // Only a connected port gets the init status chain and a running transmitter thread; after
        // a failed connect the recovery thread takes over.
        if (isConnected()) {
            requestQueue.add(new BSInitStatusCommandChain(basestation));
            startTransmissionInternal();
        }
    }

    /**
     * Goes through addBSCommand, so the reset is queued only when Infra can take ownership of the
     * basestation; otherwise nothing is queued.
     */
    @Override
    public void reboot() {
        addBSCommand(new IRBsResetBsCmd(basestation));
    }

    private boolean startTransmissionInternal() {
        // The thread is created once per transmitter set up by boot. Later calls report whether the existing
        // transmitter is still set to run.
        if (transmitterThread == null) {
            transmitter.setRun(true);
            transmitterThread = new Thread(transmitter, "Transmitter - " + basestation.getName());
            // Thread.NORM_PRIORITY + 3 is 8, above the default of 5 that ordinary threads start
            // with.
            transmitterThread.setPriority(Thread.NORM_PRIORITY + 3);
            transmitterThread.start();
            return true;
        } else {
            return transmitter != null && transmitter.run;
        }
    }

    /**
     * Gate for prepareTransmission: it needs state IRREADY and IR ownership, which succeeds when
     * the basestation is free or already owned by IR. Ownership is kept here;
     * releaseTransmissionLock gives it back.
     */
    private boolean startTransmission() {
        return basestation.getState() == BasestationState.IRREADY && bsOwner.aquireBS(OwnerType.IR);
    }

    @Override
    public void stopTransmission(TransmissionInfo transmissionInfo) {
        // The stop frame goes through addRequest without an ownership check, so it is queued even
        // while Infra owns the basestation.
        addRequest(new IRBsStopWakeupPaddingCmd(basestation, transmissionInfo.getConduit().getStopWakeupFrame(), false));
        log.debug("L90149 : {} sending stop frame for transmission. ", basestation.getBasestationAddress());
        transmitting = false;
    }

    public void releaseTransmissionLock() {
        // Frees only IR ownership taken by prepareTransmission or addIRCommand; if Infra holds the
        // basestation this only logs a trace.
        bsOwner.releaseBS(OwnerType.IR);
    }

    public void addIRCommand(IRCommand frame) throws InfrastructureFailure {
        // Unlike addBSCommand, which reports a refusal as false, a refused IR command ends in
        // InfrastructureFailure for the caller.
        if (bsOwner.aquireBS(OwnerType.IR)) {
            addRequest(frame);
        } else {
            throw new InfrastructureFailure("Basestation is busy with BS commands");
        }
    }

    private void addRequest(IRCommand frame) {
        // Frame details are looked up only when debug logging is on and the command carries a PL
        // frame; a frame without a request logs a null barcode.
        if (log.isDebugEnabled() && frame.getPLFrame() != null) {
            ValidESLBarcode barcode = null;
            if (frame.getPLFrame().getPlftRequest() != null) {
                barcode = frame.getPLFrame().getPlftRequest().getBarcode();
            }
            
            log.debug("L26009 : {} Adding frame to transmission queue with FrameId : {}",
                    barcode,
                    frame.getPLFrame().getFrameId());
        }
        requestQueue.add(frame);
    }

    public void cleanOldRequests() {
        // Empties sentToBasestation in one step and treats each removed command that carries a
        // request-bound PL frame as not acknowledged, passing it back through sendResponse; other
        // commands are dropped without any response.
        List<IRCommand> lstRequests = sentToBasestation.clearAll();

        for (IRCommand command : lstRequests) {
            Frame plFrame = command.getPLFrame();
            if (plFrame != null && plFrame.getPlftRequest() != null) {
                plFrame.setState(FrameState.NACK_RECEIVED);
                try {
                    sendResponse(plFrame);
                } catch (TransmissionRequestAddException ex) {
                    log.warn("L90146 : Unable to add request for transmission: {}",
                                plFrame.getPlftRequest(),
                                ex);
                    // If the request cannot be added again, the request gets a fail response
                    // instead, so it is still answered.
                    plFrame.getPlftRequest().sendFailResponse();
                }
            }
        }
    }

    /**
     * Matches a basestation response to its command by the id byte, hands the raw bytes to the
     * command, and for PL frames decides between ACK and NACK before passing the frame on through
     * sendResponse.
     */
    public void addResponse(byte[] response) {

        // The id sits in byte 5; masking with 0xFF turns the signed byte into 0–255, e.g. byte -2
        // becomes 254, matching the unsigned ids from getInjectId.
        Integer id = response[5] & 0xFF;

        // Removing the entry frees a place in the bounded map, whose capacity limits how many
        // ack-expecting commands are outstanding.
        IRCommand command = sentToBasestation.getAndRemove(id);

        log.debug("L80201 : processing response for id: {}", id);

        // An unknown id, such as one already removed by cleanOldRequests, is only logged.
        if (command == null) { //the PLFRequest not found in the sentToBasetation
            log.error("E80203 : could not find response in sentToBasestation repo, frameId: {}", id);
            return;
        }

        try {
            command.setResponse(response);

            // Commands without a PL frame, such as basestation commands, are finished once
            // setResponse has run.
            if (!command.hasPLFrame()) {
                return;
            }

            Frame frame = command.getPLFrame();

            // Computed before the test check because a generated false ack must count as success
            // both in the false ack statistics and in the ACK decision below.
            boolean success = handleFalseAckGeneration(frame);
            // With per-transmission testing off, handleFalseAckTest is skipped by short-circuit
            // and every frame takes the normal path; with it on, test frames make it return true
            // and their handling ends there.
            if (!systemParameter.getBoolean(SystemParameters.FA_PERFORM_FALSE_ACK_TEST_EVERY_TRANSMISSION)
                    || !handleFalseAckTest(frame, success)) {
                PLFTRequest plftRequest = frame.getPlftRequest();

                // A frame without a request, such as a test or other non-label transmission, ends
                // here after a debug log.
                if (plftRequest == null) {
                    log.debug("D26025 : Response received at PLFT , no request found for the frame id: "
                            + frame.getFrameId()
                            + ", exception occured : "
                            + frame.hasExceptionOccured());
                    return;
                }
                plftRequest.setLastTransmitTime(System.currentTimeMillis());

                frame.setTransmitted(true);

                log.debug("L66080 : {} Handling response of requestid: {} frameid: {}, Frame state: {}, RequestState: {}, Frame.isAcknowledged: {} ",
                        plftRequest.getBarcode(),
                        plftRequest.getId(),
                        frame.getFrameId(),
                        frame.getState(),
                        plftRequest.getStateSnapshot(),
                        frame.isAcknowledged());

                // success already folds in a generated false ack. Example: isAcknowledged false
                // and no false ack generated gives NACK_RECEIVED, unless ignoreNack holds for the
                // label type, which turns it into ACK_RECEIVED.
                if (!frame.isAcknowledged() && !success) {
                    if (TransmissionSpeedEnhancements.ignoreNack(frame.getPlftRequest().getBarcode().getPLTypeId())) {
                        // nacks are ignored for this label type
                        frame.setState(FrameState.ACK_RECEIVED);
                    } else {
                        frame.setState(FrameState.NACK_RECEIVED);
                    }
                } else {
                    frame.setState(FrameState.ACK_RECEIVED);
                }
                log.debug("L66081 : {} Setting frame state to: {}", plftRequest.getBarcode(), frame.getState());

                try {
                    sendResponse(frame);
                } catch (TransmissionRequestAddException ex) {
                    log.warn("L67175 : Unable to add request for transmission: {}",
                                frame.getPlftRequest(),
                                ex);
                    frame.getPlftRequest().sendFailResponse();
                }
            }
        } catch (BadResponseException ex) {
            log.error("L80196 : Error on response handling from basestation " + basestation.getAddress() + " and command " + command.getName(), ex);
        }
    }

    /**
     * Takes bsFailLock, then the request's own state lock via getStateAndExecuteLocked with the
     * processResponse transition. Inside, a non-zero calculated transmission time is added to the
     * time counter before the request's data handles the frame. A TransmissionRequestAddException
     * goes on to the caller; any other exception is wrapped in a runtime exception.
     */
    private void sendResponse(Frame plFrame) throws TransmissionRequestAddException {
        bsFailLock.lock(); // shared with setBsToFailMode
        try {
        plFrame.getPlftRequest()
                .getStateAndExecuteLocked(
                    PLFTRequestState::processResponse,
                    ()-> {
                        // Zero means no time was computed for this frame; it is logged and nothing
                        // is added to the counter.
                        if (plFrame.getCalculatedTransTime() != 0) {
                            transmissionTimeCounterService.addActualTimeTransmitted(plFrame.getCalculatedTransTime());
                            log.debug("L44874 : {} Transmission time for received frame: {} µs",
                                    plFrame.getPlftRequest().getBarcode(),
                                    plFrame.getCalculatedTransTime());
                        } else {
                            log.debug("L44875 : {} Internal error: Zero transmission time. ",
                                plFrame.getPlftRequest().getBarcode());
                        }
                        plFrame.getPlftRequest().getData(null).processResponse(plFrame);
                    }
                );
        } catch (Exception e) {
            if (e instanceof TransmissionRequestAddException) {
                throw (TransmissionRequestAddException) e;
            } else {
            log.debug("L44406 : Unexpected exception type:", e);
            throw new PricerRuntimeException("Unexpected exception type", e);
        }
        } finally {
            bsFailLock.unlock();
        }
    }

    public CommunicationPort getCommunicationPort() {
        return comPort;
    }

    /**
     * Returns false without queuing anything when the basestation is not IRREADY or Infra owns it.
     * Otherwise it queues, in order, the subcell mask, an optional false ack test, an optional
     * calibration chain and the wakeup, and the transmitter sends them in that order.
     */
    @Override
    public boolean prepareTransmission(TransmissionInfo transmissionInfo) {
        //check if can start BS for transmission
        if (!startTransmission()) {
            return false; //we can't send transmission yet
        }
        addRequest(new IRMaskSubcellCmd(basestation, transmissionInfo.getSubcell().getTRXAddressList()));
        if (systemParameter.getBoolean(SystemParameters.FA_PERFORM_FALSE_ACK_TEST_EVERY_TRANSMISSION)) {
            // The caller then blocks until the last test frame's response arrives, since the
            // semaphore gets its permit only from handleFalseAckTest; after an interrupt it goes
            // on with whatever statistics exist.
            performFalseAckTest();
            try {
                // released when the last false ack test frame has been answered
                semaphore.acquire();
            } catch (InterruptedException ex) {
                log.trace("L67451 : Interrupted.");
            }

            // The counts go to a background job that stores them, and the statistics object is
            // handed to the conduit through startHandlingFalseAckState.
            BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(
                    new UpdateFAStats(transmissionInfo.getSubcell(), falseAckStats.getTotalFrames(), falseAckStats.getFalseAcks()));

            transmissionInfo.getConduit().startHandlingFalseAckState(falseAckStats);
        }

        if (transmissionInfo.getSubcell().isCalibrationRequired(transmissionInfo.getConduit())) {
            addRequest(IRCalibrationCommandChain.createIRCalibrationCommandChain(transmissionInfo.getSubcell()));
        }

        log.debug("A66102 : Sending wakeup in Subcell: {} for protocol: {}",
                transmissionInfo.getSubcell().getSubcellId(),
                transmissionInfo.getConduit().getProtocol());
        // The callback is the only place transmitting becomes true; queuing the wakeup does not
        // set it by itself.
        addRequest(new IRWakeupCmd(basestation, transmissionInfo.getConduit(),
                                   transmissionInfo.getConduit().getWakeupFrames(),
                                   () -> transmitting = true));
        return true;
    }

    public int getRequestQueueSize() {
        return requestQueue.size();
    }

    @Override
    public void destroy() {
        // Stops the recovery thread, closes the port and ends the transmitter loop; interrupting
        // the thread keeps a blocking wait in it from delaying the shutdown.
        if (bsRecover != null) {
            bsRecover.setRun(false);
            bsRecover.interrupt();
        }
        CommunicationPort communicationPort = getCommunicationPort();
        if (communicationPort != null) {
            communicationPort.close();
        }
        if (this.transmitter != null) {
            this.transmitter.terminate();
            if (this.transmitterThread != null) {
                this.transmitterThread.interrupt();
            }
        }
    }

    public void updateTransceiver(Transceiver trx) {
        // Replaces the first transceiver that is equal to trx or has the same hardware id; a null
        // or unmatched trx leaves the list unchanged.
        if (trx == null)
            return;

        for (ListIterator<Transceiver> it = transceivers.listIterator(); it.hasNext();) {
            Transceiver t = it.next();
            if (t.equals(trx)) {
                it.set(trx);
                break;
            }
            if (t.getHardwareID().equals(trx.getHardwareID())) {
                it.set(trx);
                break;
            }
        }
    }

    private boolean handleFalseAckTest(final Frame frame, boolean forceSuccess) {

        // Returns true for the three false ack frame types after updating falseAckStats: the first
        // frame resets them, each test frame counts one frame, a forced success counts one false
        // ack, and the last frame releases the semaphore prepareTransmission waits on. Example: 10
        // test frames with 2 reported successes leave 10 frames and 2 false acks.
        if (frame.getFrameType() == FrameType.FALSE_ACK_FRAME
                || frame.getFrameType() == FrameType.FALSE_ACK_FIRST_FRAME
                || frame.getFrameType() == FrameType.FALSE_ACK_LAST_FRAME) {

            // Frame is a part of a false ack test, handle it.
            if (frame.getFrameType() == FrameType.FALSE_ACK_FRAME) {
                log.trace("L67452 : False ack frame recvd.");
            } else if (frame.getFrameType() == FrameType.FALSE_ACK_FIRST_FRAME) {
                falseAckStats.reset();
            }
            falseAckStats.incFrames();
            if (forceSuccess) {
                falseAckStats.incFalseAcks();

                log.debug("D26425 : False Ack received.");
            }

            if (frame.getFrameType() == FrameType.FALSE_ACK_LAST_FRAME) {
                // Last frame in false ack test received, test can be evaluated
                semaphore.release();

                log.info("I26453 : False Ack level: " + falseAckStats.getFalseAckLevel()
                        + " test info: " + falseAckStats);
            }
            return true;
        }

        return false;
    }

    private boolean handleFalseAckGeneration(final Frame frame) {
        // Returns the frame's own ack flag unless false ack generation is on and the random draw
        // falls below the configured percentage, which returns true. Math.random() * 100 cast to
        // int gives 0–99, so 10 hits on draws 0–9, about one frame in ten; 0 never hits and 100
        // always does.
        PLFTRequest request=frame.getPlftRequest();
        boolean success = frame.isAcknowledged();

        log.debug("D26027 : {} Response received at PLFT for frame: {} - {}",
                (request!=null ? request.getBarcode() : "ESL: [non-esl transmisn]"),
                frame.getFrameId(),
                success);
        if (systemParameter.getBoolean(SystemParameters.FA_GENERATE_FALSE_ACKS)) {
            int random = (int) (Math.random() * 100);

            if (random < systemParameter.getInt(SystemParameters.FA_FALSE_ACK_PERCENTAGE)) {

                // Suppliers defer the frame id, barcode and flag lookups to when debug logging is
                // actually enabled.
                log.debug("D26451 : False Ack Generated for frame {}, PLBarcode : {} {}",
                        frame::getFrameId,
                        () -> (request!=null? request.getBarcode() : "non-esl transmission"),
                        () -> success);

                log.debug("D26452 : Response received at PLFT (after false ack) for frame {}, PLBarcode : {} {}",
                        frame::getFrameId,
                        () -> (request!=null? request.getBarcode() : "non-esl transmission"),
                        () -> success);

                return true;
            }
        }

        return success;

    }

    private void performFalseAckTest() {
        // Perform false ack test.

        Frame start = generateFalseAckStart();
        // Queues the start frame first, then the configured number of test frames; their responses
        // reach handleFalseAckTest through addResponse.
        addRequest(new IRTransmissionCmd(start));

        List<Frame> frames = generateFalseAckFrame(systemParameter.getInt(SystemParameters.FA_NOF_FALSE_ACK_FRAMES));
        for (Frame frame : frames) {
            addRequest(new IRTransmissionCmd(frame));
        }
    }

    private Frame generateFalseAckStart() {
        // The ping and its basestation wrapper use fixed arguments, so each start frame is built
        // the same way.
        final byte[] pingByte = PLFrameSpecification.createPingFrameForAudit(1L, (byte) 0);
        return new Frame(BasestationFrameSpecification.getTD_TRIRPLCommand(pingByte, TagId.START_CONTINUOUS_FRAME, (byte) 0));
    }

    private List<Frame> generateFalseAckFrame(int size) {
        List<Frame> result = new ArrayList<>();

        // A non-positive size yields an empty list, which also keeps the get calls below from
        // failing on an empty list.
        if (size <= 0) {
            return result;
        }

        for (int i = 0; i < size; i++) {
            final byte[] pingByte = PLFrameSpecification.createPingFrameForAudit(2L, (byte) 0);
            Frame frame = new Frame(pingByte, FrameType.FALSE_ACK_FRAME);
            frame.setRequestFrame(BasestationFrameSpecification.getTD_TRIRPLCommand(frame.getRequestFrameBytes(), TagId.SINGLE_FRAME, (byte) 0));
            result.add(frame);
        }

        // Marks the ends of the run after building it; with size 1 the same frame gets both calls
        // and ends as FALSE_ACK_LAST_FRAME.
        result.get(0).setFrameType(FrameType.FALSE_ACK_FIRST_FRAME);
        result.get(size - 1).setFrameType(FrameType.FALSE_ACK_LAST_FRAME);

        return result;
    }

    public Set<Transceiver> getAssignedTransceivers() {
        // Builds a new set on each call, so callers iterate over a snapshot rather than the shared
        // list.
        return transceivers.stream().filter(Transceiver::isAssigned).collect(Collectors.toSet());
    }

    public boolean addBSCommand(IRCommand command) {
        // Infra ownership succeeds when the basestation is free or already owned by Infra; on
        // false nothing is queued and the caller must try again later.
        if (bsOwner.aquireBS(OwnerType.Infra)) {
            addRequest(command);
            return true;
        }
        return false;
    }

    public void releaseBS() {
        bsOwner.releaseBS(OwnerType.Infra);
    }

    public Transceiver removeTransceiver(TransceiverAddress transceiverAddress) {
        // Removes and returns the first transceiver with the given address, or null when none
        // matches.
        Iterator<Transceiver> it = transceivers.iterator();
        while (it.hasNext()) {
            Transceiver t = it.next();
            if (t.getTransceiverAddress().equals(transceiverAddress)) {
                it.remove();
                return t;
            }
        }
        return null;
    }

    @Override
    public void reconnect() throws BsConnectionException {
        comPort.reconnect();
    }

    public boolean isTRX50Exist() {
        return getTRX50() != null;
    }

    public String getTRX50SwVersion() {
        // Returns the software id of the qualifying transceiver with the lowest parsed version,
        // starting from the first one found, or null when there is none. If parsing any id throws,
        // the error is logged and the lowest id found so far is returned. Example: parsed versions
        // 5, 3 and 4 give the id that parsed to 3.
        Transceiver firstTrx = getTRX50();
        if (firstTrx == null) {
            return null;
        }
        TRX50FWFileFilter findFwVersion = new TRX50FWFileFilter();
        String strSwVersion = firstTrx.getSoftwareID();
        try {
            int minSwVersion = findFwVersion.getSoftwareVersion(firstTrx.getSoftwareID());
            // find the TRX50 with lowest FW version
            List<Transceiver> trxs = getTRX50List();
            for (Transceiver trx : trxs) {
                int swVersion = findFwVersion.getSoftwareVersion(trx.getSoftwareID());
                if (swVersion < minSwVersion) {
                    minSwVersion = swVersion;
                    strSwVersion = trx.getSoftwareID();
                }
            }

        } catch (Exception e) {
            log.error("L90198 : Couldn't get TRX50 SW version", e);
        }
        return (strSwVersion);
    }

    private Transceiver getTRX50() {
        // Picks the first assigned transceiver whose parType is 18 or above; getTRX50List below
        // applies the same filter to collect all of them.
        return getAssignedTransceivers().stream().
                filter(trx -> trx.getParType() >= 18).
                findFirst().
                orElse(null);
    }

    private List<Transceiver> getTRX50List() {
        return getAssignedTransceivers().stream().
                filter(trx -> trx.getParType() >= 18).
                collect(Collectors.toList());
    }

    /**
     * returns true if all trx are in application mode
     **/
    public boolean allTRXinAppMode() {
        // An empty list yields true. Only a full pass resets trxFailCounter, so rebootNeeded
        // starts again from zero once the transceivers have recovered.
        for (Transceiver trx : transceivers) {
            if (trx.getState() != TransceiverState.APPLICATION) {
                return false;
            }
        }
        trxFailCounter.resetAll();
        return true;
    }

    public void startRecoverThread(boolean isAtBSStartup) {
        // Starts a new recovery thread only when none exists or the previous one has stopped
        // running, so repeated failures do not start extra threads.
        if (bsRecover == null || !bsRecover.isRun()) {
            this.bsRecover = new IRBsRecoverThread(basestation, "RecoverThread - " + basestation.getName(), isAtBSStartup);
            bsRecover.start();
        }
    }

    public void raiseError() {
        // Needs a started transmitter thread, since transmitterThread is null before the first
        // start and right after boot replaces the transmitter.
        transmitterThread.interrupt();
    }

    public boolean rebootNeeded() {
        // Escalates in two steps per failure episode: a transceiver boot chain, then a full
        // basestation boot, then false. checkIfNewTrxFails runs first and resets the count on a
        // newly failing transceiver. Example for a newer model: count 0 boots the transceivers and
        // becomes 1, the next call boots the basestation and becomes 2, a third returns false. An
        // old model increments first, so it goes straight to the basestation boot.
        log.info("L90117 : check if reboot is needed for BS {}", basestation.getBasestationAddress());
        if (getTrxFailCounter().checkIfNewTrxFails() || getTrxFailCounter().getNumOfTRXReboot() < 2) {
            // 2 chances for each basestation
            if (basestation.getType().isOldModel()) {
                getTrxFailCounter().addTrxReboot();
            }
            if (getTrxFailCounter().getNumOfTRXReboot() < 1) {
                // addBSCommand refuses while IR owns the basestation; the state update and the
                // counter increment happen either way.
                addBSCommand(new BsBootTRXCommandChain(basestation, true));
                basestation.getStateListener().update(BasestationState.APPLICATION);
                getTrxFailCounter().addTrxReboot();
                return true;
            }
            if (getTrxFailCounter().getNumOfTRXReboot() < 2) {
                BasestationProxyImpl.getSingleton().bootBasestation(basestation);
                getTrxFailCounter().addBsReboot();
                return true;
            }
        }
        return false;
    }

    /**
     * does it have frames on sentToBasestation queue?
     */
    public boolean isSentToBasestationNotEmpty() {
        return sentToBasestation.size() > 0;
    }

    /**
     * does it have frames on sentToBasestation queue or on the request queue?
     */
    public boolean anyRequestOnQueue() {
        // Read lock: waits while the transmitter holds the write side for a command being sent.
        sendFrameLock.readLock().lock();
        boolean bresult = false;
        try {
            bresult = ((getRequestQueueSize() > 0) || this.isSentToBasestationNotEmpty());
        } finally {
            sendFrameLock.readLock().unlock();
        }
        return bresult;
    }

    /**
     * return true if the frame creation time of the sentToBasestation map is older than one
     * minute
     */
    public boolean isFramesAreOld() {
        // 60000 ms is one minute, counted from the creation time that sentToBasestation reports.
        return sentToBasestation.getFrameCreationTime() + 60000 < System.currentTimeMillis();
    }

    public void setBsToFailMode() {
        // Only the state change is made under bsFailLock; the recovery thread is started after
        // unlocking.
        bsFailLock.lock(); // shared with sendResponse
        try {
            getBasestation().getStateListener().update(BasestationState.FAULTY);
        } finally {
            bsFailLock.unlock();
        }
        startRecoverThread(false);
    }

    @Override
    public Basestation getBasestation() {
        return basestation;
    }

    public Map<String, byte[]> getTransmissionProtocols() {
        return transmissionProtocols;
    }

    public void setTransmissionProtocols(Map<String, byte[]> transmissionProtocols) {
        this.transmissionProtocols = transmissionProtocols;
    }

    @Override
    public List<Transceiver> getTransceivers() {
        return transceivers;
    }

    @Override
    public boolean isTransmitting() {
        return transmitting;
    }

    public boolean isTrx50NeedUpgrade() {
        return trx50NeedUpgrade;
    }

    public void setTrx50NeedUpgrade(boolean trx50NeedUpgrade) {
        this.trx50NeedUpgrade = trx50NeedUpgrade;
    }

    public void setAllTrxSelfLoaded(boolean allTrxSelfLoaded) {
        this.allTrxSelfLoaded = allTrxSelfLoaded;
    }

    public boolean isAllTrxSelfLoaded() {
        return allTrxSelfLoaded;
    }

    public RecoverFailCounter getTrxFailCounter() {
        return trxFailCounter;
    }

    /**
     * Acquiring succeeds when free or already held by the same side, so repeated acquires by one
     * side do not nest and a single release by that side frees it. A release by the other side
     * only logs a trace.
     */
    private class BsOwnership {

        OwnerType owner = OwnerType.Free;
        boolean occupied = false;

        public boolean aquireBS(OwnerType newOwner) {
            if (!occupied || owner == newOwner) {
                owner = newOwner;
                occupied = true;
                return true;
            }
            log.debug("L90090 : the bs is occupied with {}", owner);
            return false;
        }

        public void releaseBS(OwnerType newOwner) {
            if (owner == newOwner) {
                owner = OwnerType.Free;
                occupied = false;
            } else {
                log.trace("L90118 : the bs is occupied with {} and can't be released by {}", owner, newOwner);
            }
        }

        public OwnerType getOwner() {
            return owner;
        }

        public boolean isOccupied() {
            return occupied;
        }
    }

    private enum OwnerType {
        Infra, IR, Free
    }

    /**
     * Keeps the reboot count for the current failure episode and the transceivers already seen
     * failing, so rebootNeeded knows which step comes next.
     */
    public class RecoverFailCounter {

        private List<Transceiver> FailtransceiversRebooted = new ArrayList<>();
        /**
         * rebootNeeded stops incrementing once the count reaches 2, until a new failing
         * transceiver or resetAll clears it.
         */
        private byte numOfTRXReboot = 0;
        private boolean bsRebooted = false;

        public void addTrxReboot() {
            numOfTRXReboot++;
        }

        public void addBsReboot() {
            this.bsRebooted = true;
            numOfTRXReboot++;
        }

        private void resetCounter() {
            numOfTRXReboot = 0;
            bsRebooted = false;
        }

        protected void resetAll() {
            resetCounter();
            FailtransceiversRebooted.clear();
        }

        /**
         * check if there's a new fail TRX that was not taken into account
         * @return true if there is at least one trx that has failed and is new
         */
        public boolean checkIfNewTrxFails() {
            // Each transceiver that is not in application mode and not yet recorded is added and
            // resets the reboot count, giving it a fresh two-step escalation; recorded ones are
            // skipped until resetAll clears the list.
            boolean newFailTRXFound = false;
            for (Transceiver trx : transceivers) {
                if (trx.getState() != TransceiverState.APPLICATION && !FailtransceiversRebooted.contains(trx)) {
                    FailtransceiversRebooted.add(trx);
                    resetCounter();
                    newFailTRXFound = true;
                }
            }
            return newFailTRXFound;
        }

        public byte getNumOfTRXReboot() {
            return numOfTRXReboot;
        }

        public boolean isBsRebooted() {
            return bsRebooted;
        }
    }

    /**
     * Background job carrying one false ack test result for a subcell; getSimpleSQL turns it into
     * a single insert row with the date column left NULL.
     */
    private static class UpdateFAStats implements BackgroundJob {

        private final Subcell subcell;
        private final int framesSent;
        private final int falseAcksReceived;

        @ConstructorProperties({"subcell", "framesSent", "falseAcksReceived"})
        public UpdateFAStats(Subcell subcell, int framesSent, int falseAcksReceived) {
            this.subcell = subcell;
            this.framesSent = framesSent;
            this.falseAcksReceived = falseAcksReceived;
        }

        @Override
        public String getSimpleSQL() {
            // Each value, the two counts included, is written as a quoted string literal.
            return "INSERT INTO `pricer`.`false_ack_test_stat`"
                    + "(`SUBCELL`,`FRAMES_SENT`,`FALSE_ACKS_RECEIVED`,`DATE`)"
                    + " VALUES ( '" + this.subcell.getSubcellId() + "',"
                    + "'" + this.framesSent + "',"
                    + "'" + this.falseAcksReceived + "',"
                    + "NULL);";

        }

    }

    /**
     * This class is responsible for taking commands from the requestQueue and
     * sending them to the baseBoard.
     */
    static class Transmitter implements Runnable {

        /**
         * Volatile, so terminate called from another thread is seen by the loop at its next check,
         * at the latest after a 200 ms poll.
         */
        private volatile boolean run = true;
        private final PricerBlockingQueue<IRCommand> requestQueue;
        private final TransferMap<Integer, IRCommand> sentToBasestation;
        private final CommunicationPort comPort;
        private final IRTransmissionEngine irTransEngine;
        private final ReentrantReadWriteLock.WriteLock sendFrameWriteLock;
        /**
         * Only the transmitter thread calls getInjectId, so this counter is used by that one
         * thread.
         */
        private int injectId = 0;

        void terminate() {
            run = false;
        }

        @ConstructorProperties({"requestQueue", "sentToBasestation", "comPort", "irTransEngine", "sendFrameWriteLock"})
        public Transmitter(PricerBlockingQueue<IRCommand> requestQueue,
                           TransferMap<Integer, IRCommand> sentToBasestation,
                           CommunicationPort comPort,
                           IRTransmissionEngine irTransEngine,
                           ReentrantReadWriteLock.WriteLock sendFrameWriteLock) {
            this.requestQueue = requestQueue;
            this.sentToBasestation = sentToBasestation;
            this.comPort = comPort;
            this.irTransEngine = irTransEngine;
            this.sendFrameWriteLock = sendFrameWriteLock;
        }

        public void setRun(boolean run) {
            this.run = run;
        }

        @Override
        public void run() {

            // Polls for up to 200 ms so the run flag is rechecked regularly. Each command is sent
            // frame by frame; hold-mode commands wait for their response before the next frame,
            // and a lost connection switches the basestation to fail mode.
            while (run) {
                try {
                    IRCommand command = requestQueue.waitForElement(200L);
                    // Locked even after an empty poll, so the finally block below always has a
                    // lock to release once the poll has returned.
                    sendFrameWriteLock.lock();
                    if (command != null && command.hasMoreFrames()) {
                        log.trace("L80178 : Frame to transmitt " + command.getName());
                        while (command.hasMoreFrames()) {
                            sendFrame(command);
                            if (irTransEngine.isConnected()) {
                                if (command.isTransmissionHoldMode()) {
                                    command.waitForResponse();
                                }
                            } else {
                                irTransEngine.setBsToFailMode();
                            }
                        }
                    }
                } catch (InfrastructureFailure | PricerRuntimeException e) {
                    // Errors raised after terminate are ignored; while still running, any error
                    // switches the basestation to fail mode and the loop goes on.
                    if (this.run) {
                        log.error("L90116 : Received an error transmitting to BS " + e.getMessage());
                        irTransEngine.setBsToFailMode();
                    }
                } catch (Exception e) { //catch every error to make this thread immortal
                    if (this.run) {
                        log.error("L80177 : Received an error transmitting to BS " + e.getMessage(), e);
                        irTransEngine.setBsToFailMode();
                    }
                } finally {
                    // Checked because waitForElement can throw before the lock is taken, and
                    // unlocking a lock not held would throw.
                    if (sendFrameWriteLock.isHeldByCurrentThread()) {
                        sendFrameWriteLock.unlock();
                    }
                }
            }
        }

        private void sendFrame(IRCommand command) throws IllegalStateException, InfrastructureFailure {
            // Gives the frame a fresh id and registers ack-expecting commands under it before
            // writing, so a quick response always finds its command; then writes the bytes and
            // stamps the send time.
            try {
                IRFrame frame = command.getFrame();
                frame.injectNewId(getInjectId());
                Integer id = frame.getId();
                String commandType = command.getName();

                if (command.isAckTobeReceived()) {
                    log.trace("L80202 : adding id: " + id + " to sentToBasestation map.");
                    // This is where the limit of 5 or 10 outstanding commands applies; an
                    // interrupt here ends in the catch below.
                    sentToBasestation.putAndWait(id, command);
                }

                if (log.isDebugEnabled()) {
                    Frame plFrame = command.getPLFrame();

                    if (plFrame != null) {
                        PLFTRequest plftRequest = plFrame.getPlftRequest();

                        ValidESLBarcode barcode = null;
                        long requestId = 0;
                        if (plftRequest != null) {
                            barcode = plftRequest.getBarcode();
                            requestId = plftRequest.getId();
                        }
                        log.debug("L66101 : {} Sending frame id: {} for PLFTRequest id: {}, sent with id: {}",
                                barcode,
                                plFrame.getFrameId(),
                                requestId,
                                id);
                    } else {
                        log.debug("L80164 : port " + comPort.getAddress() + " : " + commandType
                                + " sent with id: " + id);
                    }
                }

                comPort.write(frame.getBytes());

                // store set Sent time
                frame.setSent(System.currentTimeMillis());
                // no ack is expected for the last frame of a BS command chain, so inject an empty response
                if (!command.isAckTobeReceived() && command.isBSCommandChain() && !command.getBSCommandChain().hasMoreFrames()) {
                    try {
                        command.getBSCommandChain().setResponse(new byte[]{});
                    } catch (BadResponseException ex) {
                        log.error("L80206 : Error occurred on BSCommand fake response injection: " + ex.getMessage(), ex);
                    }
                }

            } catch (InterruptedException e) {
                // The interrupt becomes an InfrastructureFailure, which run treats as a
                // basestation failure.
                log.error("L80180 : Received InterruptedException in Transmitter for " + comPort.getAddress(), e);
                throw new InfrastructureFailure("Interrupted during sendFrame", e);
            }
        }

        private int getInjectId() {
            // Ids cycle from 0 to 254: after returning 254 the field holds 255, and the next call
            // resets it and returns 0, so 255 is never handed out.
            if (injectId == 255) {
                injectId = 0;
            }
            return injectId++;
        }
    }
}
