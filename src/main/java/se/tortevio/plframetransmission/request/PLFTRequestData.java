package se.tortevio.plframetransmission.request;

import com.google.common.collect.PeekingIterator;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequestData;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.FrameChain;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.FrameChainState;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.pricerlabel.NextTransmitTimeServiceImpl;
import se.tortevio.pricerlabel.exception.NoFallbackProtocolException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Base implementation for the internal Entity data in PLFTRequests. This
 * implementation holds FrameChains that is sent to the datalink layer. When a
 * true response is returned the value from the last frame is extracted and is
 * inserted into the response.
 */
public abstract class PLFTRequestData implements DataGeneratorHandling {

    /**
     * Thrown by getNextFrame when no frame may be sent. Only this class can create it.
     */
    public static class NoMoreFrames extends Exception {

        private NoMoreFrames(String msg) {
            super(msg);
        }
    }

    /**
     * whenReady is a time in ms. Long.MAX_VALUE means the request will never become ready.
     */
    @Data
    public static class FrameReadyState implements Serializable {

        private final boolean processingComplete;
        private final boolean ready;
        private final long whenReady;

        @ConstructorProperties({"processingComplete", "ready", "whenReady"})
        public FrameReadyState(boolean processingComplete, boolean ready, long whenReady) {
            this.processingComplete = processingComplete;
            this.ready = ready;
            this.whenReady = whenReady;
        }
    }

    /**
     * Lets the frame chosen inside a lambda be read after the lambda returns.
     */
    @Data
    private static class FrameWrapper {

        private Frame frame;
    }

    private static final Logger log = LogManager.getLogger(PLFTRequestData.class);
    protected PLFTRequest plftRequest;

    private boolean unlinkArbitrationInProgress;
    private List<Subcell> unlinkArbitrationSubcells;
    // Flag set when first frame must be resent
    protected final boolean requiresFirstFrameResending;
    // Sent first frame
    protected boolean firstFrameSent = false;
    /**
     * Contains the framechain that is to be transmitted to an esl
     */
    protected PeekingIterator<Frame> frameIter;
    protected FrameChainList frameChainList;
    protected FrameChain currentFrameChain;
    protected int currentFrameChainIndex;
    /**
     * Received Frame from an ESL. Will be the true response that is given after
     * a FrameChain has been sent and a true reponse is prompted.
     */
    private Frame responseRecievedFrame;
    /**
     * Flag that may be set to true when a level demands that extra dummy
     * messages should be added to a request object.
     */
    private boolean falseAckAdjusted = false;
    private final PLFTDataGeneratorHandlerHelper dataGenerationHandler;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * These flags are written under lock but read without it in processResponse's finally block,
     * which is why they are volatile. While either is set, frame fetching, readiness, response
     * handling, reinitialisation and false-ack adjustment all back off.
     */
    private volatile boolean toBeRemoved = false;

    private volatile boolean toBeRetransmitted = false;

    public PLFTRequestData(PLFTRequest plftRequest) {
        this.plftRequest = plftRequest;
        // Fixed at construction from the driver's DM feature for this barcode. It decides whether
        // every pass over a chain starts by resending its first frame.
        requiresFirstFrameResending = plftRequest.getPlRequest().getDriver().hasFeature(EslFeature.DM, plftRequest.getBarcode());
        currentFrameChainIndex = 0;
        dataGenerationHandler = new PLFTDataGeneratorHandlerHelper(plftRequest, this);
    }

    /**
     * Prepares a request for being paused to RequestQueue. This is done in order to set up data so that the request is
     * re-entered in the data stream at a correct pass.
     */
    public void prepareRequestForPauseAndRestart() {
        // When first-frame resending is required, the next pass over a chain starts by sending its
        // first frame again.
        firstFrameSent = false;
    }

    /*
     * Return the next frame ready to be transmitted. Will use the information about the ACK flag to set up states.
     * must only be called if isNextFrameReady is true.
     * @throws NoMoreFrames if there are no more frames
     */
    public Frame getNextFrame() throws NoMoreFrames {
        // A lambda cannot assign a local variable, so the frame chosen inside the locked block is
        // carried out through this holder. It stays null when NoMoreFrames is thrown.
        final FrameWrapper ret = new FrameWrapper();
        log.trace("L44236 : {} Fetching next frame for transmission.", plftRequest.getBarcode());
        try {
            // The block runs only while the request state is not TIMED_OUT. When it does not run,
            // isExecuted() is false and the caller gets NoMoreFrames. The request's state lock is
            // taken first and this object's lock inside it.
            if (!plftRequest.getStateAndExecuteLocked((state) -> state != PLFTRequestState.TIMED_OUT, () -> {
                lock.lock();
                try {
                    if (toBeRemoved) {
                        log.trace("L44620 : {} Request is about to be removed, no more frames to be sent.", plftRequest.getBarcode());
                        throw new NoMoreFrames("Request to be removed.");
                    }
                    if (toBeRetransmitted) {
                        log.trace("L44684 : {} Request is about to be retransmitted, no more frames to be sent.", plftRequest.getBarcode());
                        throw new NoMoreFrames("Request to be removed.");
                    }
                    // A chain is READY only on the first fetch after a reset, because it is moved
                    // to TRANSMITTING here. The skipping below therefore happens once per pass
                    // over a chain.
                    if (currentFrameChain.getState() == FrameChainState.READY) {
                        log.debug("L44238 : {} First time for this framechain.", plftRequest.getBarcode());
                        currentFrameChain.setState(FrameChainState.TRANSMITTING);
                        plftRequest.setStateOverwriteLocked(PLFTRequestState.TRANSMITTING);
                        // The first frame is sent separately through getFirst() below, so the
                        // iterator is moved past it once. This only happens when the chain is
                        // entered fresh, and it assumes the chain has at least one frame.
                        if (requiresFirstFrameResending && !firstFrameSent) {
                            frameIter.next(); //Fast forward one passed since a (dummy) first frame will have to be sent.
                        }
                        //Fastforward over all frames that already have ackreceived, these may be leftovers from earlier transmissions in this same framechain
                        while (frameIter.hasNext() && frameIter.peek().getState() == FrameState.ACK_RECEIVED) {
                            log.debug("L44242 : {} Fastforwarding, frame id: {} has already received ack", plftRequest.getBarcode(), frameIter.peek().getFrameId());
                            frameIter.next();
                        }
                    }

                    if (requiresFirstFrameResending && !firstFrameSent) {
                        log.debug("L44241 : {} Sending first frame as required.", plftRequest.getBarcode());
                        firstFrameSent = true;
                        ret.setFrame(currentFrameChain.getFirst());
                    }
                    // A null frame means the forced first frame was not sent on this call, so the
                    // frame comes from the iterator.
                    if (ret.getFrame() == null) {
                        if (!frameIter.hasNext()) {
                            throw new NoMoreFrames("No more frames, use check before fetching frames");
                        }
                        ret.setFrame(frameIter.next());
                        log.trace("L44239 : {} Returning frame with id: {}", plftRequest.getBarcode(), ret.getFrame().getFrameId());
                    }
                } finally {
                    lock.unlock();
                }

            }).isExecuted()) {
                log.debug("L44409 : {} Request timed out, no more frames.", plftRequest.getBarcode());
                throw new NoMoreFrames("Request timed out.");
            }
        } catch (Exception ex) {
            // Every exception from the locked section, including the NoMoreFrames thrown inside
            // it, reaches the caller as a NoMoreFrames with this message.
            throw new NoMoreFrames("Will never happen.");
        }
        return ret.frame;
    }

    /**
     * Returns processingComplete - true when and only when all frames in the
     * current request has been received responses. Otherwise the sending should
     * abort (Meaning that more frames will NOT be returned). Ready is true when
     * the nextFrame is ready to be transmitted. getWhenReady will return the
     * earliest time in ms.
     *
     * @param currentTime - checked for flexcom "recharge" time
     * @return the current FrameReadyState of this request data.
     */
    public FrameReadyState isNextFrameReady(long currentTime) {
        lock.lock();
        try {
            return isNextFrameReadyNonLock(currentTime);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller must hold lock; isNextFrameReady is the locking wrapper.
     */
    private FrameReadyState isNextFrameReadyNonLock(long currentTime) {
        if (toBeRemoved) {
            log.trace("L44623 : {} Never ready, about to be removed.", plftRequest.getBarcode());
            // A pending removal or retransmission reports processing complete, never ready, and
            // Long.MAX_VALUE as the time.
            return new FrameReadyState(true, false, Long.MAX_VALUE); //Processing complete! And never ready
        }
        if (toBeRetransmitted) {
            log.trace("L44685 : {} Never ready, about to be retransmitted.", plftRequest.getBarcode());
            return new FrameReadyState(true, false, Long.MAX_VALUE); //Processing complete! And never ready
        }
        PLFTRequestState state = plftRequest.getStateSnapshot();
        if (state == null) {
            throw new IllegalStateException("State is null, should not be possible");
        }
        if (plftRequest == null) {
            throw new IllegalStateException("plftRequest is null, should not be possible");
        }
        if (frameIter == null) {
            throw new IllegalStateException("frameIter is null, should not be possible");
        }
        // Ready needs three things: the state still wants transmission, the ESL has recharged at
        // currentTime, and a frame is left in the current chain.
        boolean ready = (state.needsFurtherTransmissionProcessing() && plftRequest.isESLRecharged(currentTime) && frameIter.hasNext());
        if (frameIter.hasNext()) {
            return new FrameReadyState(!state.needsFurtherTransmissionProcessing(), ready, plftRequest.getNextTransmitTime());
        } else {
            // At the end of a chain, processing is complete only when no further chain exists. The
            // reported time is the earliest possible one, since the real next time is not known
            // yet.
            boolean hasMoreFrameChains = frameChainList.hasMoreFrameChain(currentFrameChainIndex);
            log.trace("L44275 : {} At end of framechain, no response yet. More framechains: {} (Earliest next transmit time (in reality may be later): {})", plftRequest.getBarcode(), hasMoreFrameChains, new Date(plftRequest.getEarliestTransmitTimeWhenLastTransmitTimeIsUnknown()));
            return new FrameReadyState(!hasMoreFrameChains, ready, plftRequest.getEarliestTransmitTimeWhenLastTransmitTimeIsUnknown());
        }
    }

    /**
     * Processes the response from a request by examining the ackReceived value
     * of incomming frames.
     */
    public void processResponse(Frame currentFrame) throws TransmissionRequestAddException {
        boolean ackReceived = false;
        boolean sendReaponse = false;

        lock.lock();
        try {
            if (toBeRemoved) {
                log.trace("L44622 : {} No response handling performed, about to be removed.", plftRequest.getBarcode());
                return;
            }
            if (toBeRetransmitted) {
                log.debug("L44686 : {} No response handling performed, about to be removed.", plftRequest.getBarcode());
                return;
            }
            log.debug("L66083 : {} Response of requestid: {} frameid: {}, Frame state: {}, Frame.isAcknowledged: {}", plftRequest.getBarcode(), plftRequest.getId(), currentFrame.getFrameId(), currentFrame.getState(), currentFrame.isAcknowledged());
            // Non-last frames are stored too, so the frame used for the response is always the
            // latest one received.
            setAckRecievedFrame(currentFrame);//always save the last received frame

            // Only the last frame of the current chain changes chain or request state. Earlier
            // frames return here without any state change.
            if (!currentFrameChain.isLastFrame(currentFrame)) {
                return;
            }
            log.debug("L44243 : {} Last frame in current frame chain transmitted.", plftRequest.getBarcode());
            plftRequest.updateNextTransmitTime();

            //A successful transmission. Move onwards to next frameChain.
            if (currentFrame.getState() == FrameState.ACK_RECEIVED) {
                currentFrameChain.setState(FrameChainState.TRANSMITTED);
            } else if (currentFrame.getState() == FrameState.NACK_RECEIVED) {
                // A retransmittable NACK leaves the chain state untouched. The finally block
                // resets this chain and queues the request again.
                if (plftRequest.canBeRetransmitted()) {
                    this.toBeRetransmitted = true;
                    return;
                }
                currentFrameChain.setState(FrameChainState.FAILED);
            }

            //Another successful transmission, or a failed which may be an fallback esl.
            if (currentFrameChain.getState() == FrameChainState.TRANSMITTED) {
                if (frameChainList.hasMoreFrameChain(currentFrameChainIndex)) {
                    incFrameChainIndex();
                } else {
                    plftRequest.setStateOverwriteLocked(PLFTRequestState.TRANSMITTED);
                    sendReaponse = true;
                    ackReceived = true;
                }
            } else if (currentFrameChain.getState() == FrameChainState.FAILED) {
                plftRequest.setStateOverwriteLocked(PLFTRequestState.TRANSMITTED);
                // Without a fallback protocol the failure is reported as a negative response. With
                // one, this request is replaced by a new one and no response is sent from here.
                boolean doFlexCom = plftRequest.getPlRequest().hasFallbackProtocol();
                if (!doFlexCom) {
                    log.debug("D26212 : {} Flexcom not supported, requestId: {}", plftRequest.getBarcode(), plftRequest.getId());
                    sendReaponse = true;
                    ackReceived = false;
                } else {
                    log.debug("L66050 : {} NACK, ESL supports flexcom, switching protcols", plftRequest.getBarcode());
                    PLFTDataGenerator dataGen = plftRequest.getData(null).getDataGenerator();
                    try {
                        NextTransmitTimeServiceImpl.getInstance().updateNextTransmitTime(plftRequest.getBarcode(), plftRequest.getNextTransmitTime());
                        //Create the new request with fallback properties.
                        PLFTRequest fallbackPlftRequest = PLFTRequestFactory.createPLFTRequest(plftRequest.getPlRequest(), plftRequest.getViewInfo(), plftRequest.getSubcell(), plftRequest.getMinimumTransmitInterval());
                        log.debug("L67127 : {} Creating fallback request with requestId: {} matching orginal requestId: {}", plftRequest.getBarcode(), fallbackPlftRequest.getId(), plftRequest.getId());

                        ProtocolSpecification fallback = fallbackPlftRequest.getPlRequest().getFallbackProtocolAndPop();
                        log.debug("L66051 : {} NACK New protocol to use: {}", plftRequest.getBarcode(), fallback);

                        //Setup the new request with the data and frames to be sent.
                        dataGen.setPlftRequest(fallbackPlftRequest);
                        fallbackPlftRequest.getData(null).setDataGenerator(dataGen);

                        //Mark this request for removal from the transmission layer
                        this.toBeRemoved = true;

                        log.debug("L66052 : {} New next transmission time: [{}][{}]", () -> plftRequest.getBarcode(), () -> plftRequest.getNextTransmitTime(), () -> DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(plftRequest.getNextTransmitTime())));
                        //Add the request for generating DATA again.
                        plftRequest.getTrs().plftDiscarded(plftRequest);
                        plftRequest.getTrs().addForTransmission(fallbackPlftRequest);
                    } catch (NoFallbackProtocolException e) {
                        log.warn("L65586 : Internal error, unsynched access to fallback protocol.", e);
                        throw new PricerRuntimeException("Unsynched access to fallback protocol.");
                    }
                }
            } else {
                ackReceived = false;
            }
        } finally {
            // The lock is released before the transmission layer is called. Until each flag is
            // cleared under the lock again, the other methods see the flag set and back off:
            // getNextFrame throws NoMoreFrames and readiness reports complete and never ready.
            lock.unlock();
            if (toBeRemoved) {
                plftRequest.removeFromTransmissionLayer();
                lock.lock();
                try {
                    this.toBeRemoved = false;
                } finally {
                    lock.unlock();
                }
            }
            if (toBeRetransmitted) {
                plftRequest.removeFromTransmissionLayer();

                //Reset all values so that this request can be retransmitted

                this.firstFrameSent = false;
                plftRequest.setStateOverwriteLocked(PLFTRequestState.READY);
                currentFrameChain.setState(FrameChainState.READY);
                this.frameIter = currentFrameChain.iterator(); //Create a new iterator for the current framechain
                lock.lock();
                try {
                    this.toBeRetransmitted = false;
                } finally {
                    lock.unlock();
                } 

                log.debug("L44233 : {} Sending PLFTRequest id: {} for retransmission.", plftRequest.getBarcode(), plftRequest.getId());
                plftRequest.getTrs().addForRetransmission(plftRequest);
            }
            //Send the response to PL when processing of the request is finished.
            if (sendReaponse) {
                sendResponseToPL(ackReceived, plftRequest, responseRecievedFrame);
            }
        }
    }

    private static void sendResponseToPL(boolean ackReceived, PLFTRequest plftRequest, Frame responseRecievedFrame) {
        log.trace("L45481 : {} Response received from infra: {}", plftRequest.getBarcode(), responseRecievedFrame);
        log.debug("L26091 : {} Sending Response to PL. Response: {}  requestId: {}", plftRequest.getBarcode(), ackReceived, plftRequest.getId());
        // The first argument is the negation of ackReceived. Response data is attached only for an
        // acknowledged response to a non-broadcast ESL.
        PLFTResponse plftResponse = new PLFTResponse(!ackReceived, plftRequest);
        if (ackReceived && !plftRequest.getBarcode().isBroadcastESL()) {
            plftResponse.setResponseList(PLFTResponseDataImpl.calculateResponseInfo(responseRecievedFrame));
        }
        PLFTResponseDataImpl data = new PLFTResponseDataImpl(plftResponse);
        plftResponse.setData(data);
        plftRequest.getTrs().sendResponse(plftResponse);
    }

    /**
     * @return true if a frame chain list has been set.
     */
    public boolean performSanityCheckBeforeTransmission() {
        return (frameChainList != null);
    }

    /**
     * Intializes data so that everything is ready before the first call to
     * getNextFrame.
     */
    public void reinitialize() {
        // The call does nothing while a removal or retransmission is pending. Otherwise
        // frameChainList must already be set and non-empty, because chain 0 is fetched.
        lock.lock();
        try {
            if (toBeRemoved) {
                return;
            }
            if (toBeRetransmitted) {
                return;
            }

            reInitializeFrameChains();
            setupFrameChainIndex();
            log.debug("D66063 : {} FrameChain: {} Ready requestId: {} FrameChain size: {}", () -> plftRequest.getBarcode(), () -> currentFrameChainIndex, () -> plftRequest.getId(), () -> currentFrameChain.getFrames().size());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every frame goes back to READY, so on the next pass the ACK_RECEIVED fast-forward in
     * getNextFrame skips nothing.
     */
    private void reInitializeFrameChains() {
        for (int i = 0; i < frameChainList.getSize(); i++) {
            FrameChain frameChain = frameChainList.get(i);
            frameChain.setState(FrameChainState.READY);
            for (Frame frame : frameChain.getFrames()) {
                frame.setState(FrameState.READY);
                frame.setPlftRequest(plftRequest);
            }
        }
    }

    /**
     * The list must hold at least one chain, since index 0 is read directly.
     */
    private void setupFrameChainIndex() {
        currentFrameChainIndex = 0;
        currentFrameChain = this.frameChainList.get(currentFrameChainIndex);
        this.frameIter = currentFrameChain.iterator();
    }

    /**
     * Switches to the next available framechain.
     */
    private void incFrameChainIndex() {
        currentFrameChainIndex++;
        currentFrameChain = this.frameChainList.get(currentFrameChainIndex);
        this.frameIter = currentFrameChain.iterator();
        log.debug("D26090 : {} Beginning handling of next framechain. FrameChain: {} PLFTRequestId: {} FrameChain size: {}", plftRequest.getBarcode(), currentFrameChainIndex, plftRequest.getId(), currentFrameChain.getFrames().size());
    }

    /**
     * Loads frameChainList as the frame chains of frames to send. Will reset
     * internal variables that keeps track of which frame has been sent.
     *
     * @param frameChainList - the frame chains to send. Must not be empty.
     * @return - True if the frame chains were loaded and are ready to be sent
     */
    public boolean setFrameChainList(FrameChainList frameChainList) {
        // A null or empty list is logged and rejected, and the previously loaded chains stay in
        // place.
        if (!requestHasFrames(frameChainList)) {
            log.error("E26082 : Trying to add zero size frameSet." + LogUtil.getCurrentStackTrace());
            return false;
        }
        this.frameChainList = frameChainList;
        this.frameChainList.setPLFTRequest(plftRequest);//Must be done in order to be able to set data on frames.
        setupFrameChainIndex();
        log.debug("D66064 : {} FrameChain: {} Ready requestId: {} FrameChain size: {}", () -> plftRequest.getBarcode(), () -> currentFrameChainIndex, () -> plftRequest.getId(), () -> currentFrameChain.getFrames().size());
        return true;
    }

    /**
     * Loads the data in the parameters as the current frames to be sent.
     * Overwrites current data. Updates to the plfttRequestIr so it knows what
     * frames to send
     *
     * @param plftRequestIr - the request to set with data
     * @param frameChainList - the list the frame chain is added to
     * @param frameChain - data to configure the request with
     * @param protMask - protocol mask used when adding the frame chain
     */
    public static void loadFrameSet(PLFTRequestData plftRequestIr, FrameChainList frameChainList, List<Frame> frameChain, byte protMask) {
        List<List<Frame>> frameChains = new ArrayList<>();
        frameChains.add(frameChain);

        loadFrameSets(plftRequestIr, frameChainList, frameChains, protMask);
    }

    /**
     * Loads the data in the parameters as the current frames to be sent.
     * Overwrites current data. Updates to the plfttRequestIr so it knows what
     * frames to send
     *
     * @param plftRequestIr - the request to set with data
     * @param frameChainList - the list the frame chains are added to
     * @param frameChains - data to configure the request with
     * @param protMask - protocol mask used when adding the frame chains
     */
    public static void loadFrameSets(PLFTRequestData plftRequestIr, FrameChainList frameChainList, List<List<Frame>> frameChains, byte protMask) {
        for (List<Frame> frameChain : frameChains) {
            frameChainList.add(frameChain, protMask);
        }
        plftRequestIr.setFrameChainList(frameChainList);
    }

    /**
     *
     * @param frameChainList - verified request data may be null.
     * @return true if frameChainList is not null and not empty
     */
    private static boolean requestHasFrames(FrameChainList frameChainList) {
        return (frameChainList != null) && (frameChainList.getSize() != 0);
    }

    /**
     * @return True if the frameChainList is not null and not of size zero.
     */
    public final boolean haveLoadedDataToTransmit() {
        return requestHasFrames(this.frameChainList);
    }

    /**
     * frameChainList must be set before this is called. The frames of all chains are returned in
     * chain order.
     */
    public ArrayList<Frame> getFrames() {
        ArrayList<Frame> frames = new ArrayList<>();
        int size = this.frameChainList.getSize();
        for (int i = 0; i < size; i++) {
            frames.addAll(this.frameChainList.get(i).getFrames());
        }
        return frames;
    }

    /**
     * The count covers every chain, not only the current one. Like getFrames, this needs
     * frameChainList to be set.
     */
    public int getNoOfFrames() {
        int noOfFrames = 0;
        for (int i = 0; i < this.frameChainList.getSize(); i++) {
            noOfFrames += this.frameChainList.get(i).getFrames().size();
        }
        return noOfFrames;
    }

    @Override
    public String toString() {
        return frameChainList.toString();
    }

    protected void setAckRecievedFrame(Frame frame) {
        this.responseRecievedFrame = frame;
    }

    /**
     * The frame received that has acknowledged it's successfull transmission.
     * Would only be the last frame in a framechain with more than one frame.
     * This frame may be the only frame sent in some non-sequential framechains.
     * The datafield of returned frame from infrastructure will be added to the
     * response frame (i.e a PLFTResponse instance). The ackReceived of
     * responseRecievedFrame reflects the true state. If a frameChain may not
     * return the data from the received Frame, override this method or provide
     * an implementation
     *
     * @return The last frame responded from the ESL(s) when buffer is sent,
     * aggregated in the usage case where more than one chain is sent.
     */
    public Frame getAckRecievedFrame() {
        return this.responseRecievedFrame;
    }

    /**
     * Create dummy frames, details depends on type of protocol and should be
     * provided by a subclass.
     *
     * @param falseAckLevel - level of need from 0 to x where x is
     * implementation specific.
     */
    abstract protected void doAdjustFalseAck(int falseAckLevel);

    /**
     * Dummy frames are added at most once per instance. The flag is set only when the request is
     * READY, so a call in any other state changes nothing and a later call can still adjust.
     */
    public void adjustForFalseAcksLevel(int falseAckLevel) {
        //Since the hashcode, bytes DM/DDM data is given, need to be sure that this request doesn't disappear meanwhile (removed from requestQueue for example)
        try {
            // The request's state lock is taken first and this object's lock inside it, in the
            // same order as getNextFrame, so the two cannot deadlock. falseAckAdjusted is set
            // before doAdjustFalseAck, so it stays true even if the adjustment throws.
            plftRequest.getStateAndExecuteLocked((state) -> state == PLFTRequestState.READY, () -> {
                lock.lock();
                try {
                    if (toBeRemoved) {
                        log.trace("L44621 : {} No adjusting performed, about to be removed.", plftRequest.getBarcode());
                        return;
                    }
                    if (toBeRetransmitted) {
                        log.trace("L44687 : {} No adjusting performed, about to be retransmitted.", plftRequest.getBarcode());
                        return;
                    }
                    if (!this.falseAckAdjusted) {
                        this.falseAckAdjusted = true;
                        doAdjustFalseAck(falseAckLevel);
                    }
                } finally {
                    lock.unlock();
                }
            });
        } catch (Exception e) { //ok, whatever what checked exception does since the implementation above can't throw exceptions.
            log.debug("L44408 : Unexpected exception type: {}", e.getClass().getName());
            throw new PricerRuntimeException("Unexpected exception type", e);
        }
    }

    /**
     * Calculate the number of false ack messages for delivered falseAckLevel.
     * Please note that this method is dependent on system parameter
     * FA_LEVEL_1, FA_LEVEL_1_EXTRAS, FA_LEVEL_2, FA_LEVEL_2_EXTRAS.
     *
     * @param faLevel - the falseAck
     * @return The number of extra messages to send implied by falseAckLevel
     */
    protected static int getNumFalseAckExtras(int faLevel) {
        int numDM;
        SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        if (faLevel >= systemParameter.getInt(SystemParameters.FA_LEVEL_2)) {
            numDM = systemParameter.getInt(SystemParameters.FA_LEVEL_2_EXTRAS);
        } else if (faLevel >= systemParameter.getInt(SystemParameters.FA_LEVEL_1)) {
            numDM = systemParameter.getInt(SystemParameters.FA_LEVEL_1_EXTRAS);
        } else {
            numDM = 0;
        }

        if (numDM < 0) {
            log.warn("W44124 : Internal warning, system parameter FA_LEVEL_X_EXTRAS not in approved range, value:" + numDM);
            return 0;
        }
        return numDM;
    }

    public void timeOutRequest() {
        log.debug("D26217 : {} Aging Counter is greater than Aging Threshold RequestId :{} Request State : {}", () -> plftRequest.getBarcode(), () -> plftRequest.getId(), () -> plftRequest.getStateSnapshot());
        log.debug("D26218 : {} Request being TIMED_OUT RequestId :{} State : {}", () -> plftRequest.getBarcode(), () -> plftRequest.getId(), () -> plftRequest.getStateSnapshot());
        try {
            // The request moves to TIMED_OUT and the timeout response is sent only when the
            // current state reports processResponse(). After that, getNextFrame returns no more
            // frames.
            plftRequest.getStateAndExecuteLocked((state) -> state.processResponse(), () -> {
                plftRequest.setStateOverwriteLocked(PLFTRequestState.TIMED_OUT);
                plftRequest.sendTimeOutResponse();
            });
        } catch (Exception e) { //Should be impossible.
            log.debug("L44414 : {} Should never happen", plftRequest.getBarcode(), e);
            throw new PricerRuntimeException("Should never happen!", e);
        }

    }

    @Override
    public PLFTDataGenerator getDataGenerator() {
        return dataGenerationHandler.getDataGenerator();
    }

    @Override
    public void prepareForTransmission(BasestationTypes bsType) {
        dataGenerationHandler.prepareForTransmission(bsType);
    }

    @Override
    public void setDataGenerator(PLFTDataGenerator dataGenerator) {
        dataGenerationHandler.setDataGenerator(dataGenerator);
    }

    @Override
    public boolean haveDataToTransmit() {
        return dataGenerationHandler.haveDataToTransmit();
    }

    /**
     * An IllegalStateException from the readiness check is recorded in the result. Any other
     * RuntimeException yields diagnostics that hold only the stack trace, so this method never
     * throws one.
     */
    public DiagnosticsInfoPLFTRequestData generateDiagnosticsInfo() {
        try {
            DiagnosticsInfoPLFTRequestData result = new DiagnosticsInfoPLFTRequestData(System.identityHashCode(this),
                    requiresFirstFrameResending, firstFrameSent, currentFrameChainIndex, falseAckAdjusted,
                    System.identityHashCode(lock), System.identityHashCode(currentFrameChain), toBeRemoved, toBeRetransmitted);
            if (responseRecievedFrame != null) {
                result.setFrame(responseRecievedFrame.generateDiagnosticsInfo());
            }
            if (frameChainList != null) {
                result.setFrameChainList(frameChainList.generateDiagnosticsInfo());
            }
            if (frameIter != null && frameIter.hasNext()) {
                result.setIdHashCodeframeIterPeeked(System.identityHashCode(frameIter.peek()));
            }
            try {
                result.setFrameReadyState(isNextFrameReadyNonLock(System.currentTimeMillis()));
            } catch (IllegalStateException ex) {
                result.setStateErrorInfo(ex.getMessage());
                result.setNullPtrErrorInfo(ExceptionUtils.getStackTrace(ex));
            }
            result.setDataGenerator(dataGenerationHandler.generateDiagnosticsInfo());
            return result;
        } catch (RuntimeException exNull) {
            // Fall back to diagnostics holding only the stack trace.
            return new DiagnosticsInfoPLFTRequestData(ExceptionUtils.getFullStackTrace(exNull));
        }
    }

    public PLFTRequest getPlftRequest() {
        return plftRequest;
    }

    public void setPlftRequest(PLFTRequest plftRequest) {
        this.plftRequest = plftRequest;
    }

    public boolean isUnlinkArbitrationInProgress() {
        return unlinkArbitrationInProgress;
    }

    public void setUnlinkArbitrationInProgress(boolean unlinkArbitrationInProgress) {
        this.unlinkArbitrationInProgress = unlinkArbitrationInProgress;
    }

    public List<Subcell> getUnlinkArbitrationSubcells() {
        return unlinkArbitrationSubcells;
    }

    public void setUnlinkArbitrationSubcells(List<Subcell> unlinkArbitrationSubcells) {
        this.unlinkArbitrationSubcells = unlinkArbitrationSubcells;
    }
}
