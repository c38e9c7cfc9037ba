/*
 * Walks one subcell conduit's requests in iterator order and, for each request, hands its
 * currently ready frames to the basestation's IR transmission engine. It holds back while the
 * engine queue is at the configured REPOSITORY_SIZE. A volatile flag, set by stopCollecting and
 * cleared by restartCollection, is checked between requests and between frames. An interrupted
 * request is prepared for pause and restart. After each request the conduit is told to recount
 * priorities, because sending frames can change which request comes first.
 */
package se.tortevio.plframetransmission.scheduling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.TransmissionRequestSnapshot;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.commands.IRTransmissionCmd;
import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

class TransmissionCollector  {

    private static final Logger log = LogManager.getLogger(TransmissionCollector.class);

    /**
     * Volatile so a stopCollecting call from another thread is seen by the running loops without
     * locking.
     */
    private volatile boolean interrupted;
    /**
     * Reassigned at the start of every transmit call and read by transmitReadyFrames, so it must
     * be set before any request is processed.
     */
    private IRTransmissionEngine transmissionEngine;
    private ServerStatusServiceInternal serverStat;


    public TransmissionCollector(ServerStatusServiceInternal serverStat) {
        this.serverStat = serverStat;
    }

    void transmit(TransmissionInfo transmissionInfo) {

        transmissionEngine = transmissionInfo.getSubcell().getBasestation().getIRTransmissionEngine();
        TransmissionConduit conduit = transmissionInfo.getConduit();
        TransmissionConduit.RequestsIterator reqIter = conduit.getRequestsIterator();
        while (!interrupted && reqIter.hasNext()) {
            try {
                transmitReadyFrames(reqIter.next());

                // We have transmitted a frame which could change the priority so next get of first()
                // must be recounted.
                transmissionInfo.getConduit().priorityRecountNeeded();

            } catch (TransmissionConduit.NoMoreRequests ex) {
                // Ends the whole pass for this conduit; any remaining requests wait for a later
                // transmit call.
                log.trace("L44274 : Transmission conduit claimed to have additional request but none was available, may happen when request are aborted.");
                return;
            }
        }
        // Also covers the flag being set before the first request, when the loop body never ran
        // and no recount was requested.
        if (interrupted) {
            transmissionInfo.getConduit().priorityRecountNeeded();
        }
    }

    @Override
    public String toString() {
        return "TransmissionCollector";
    }

    private void transmitReadyFrames(PLFTRequest plftRequest) {

        // Requests that fail the sanity check are failed instead of being put on the transmission engine queue.
        PLFTRequestData plftRequestData = (PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest);
        // A request failing the check gets a fail response and none of its frames reach the
        // engine.
        if (!plftRequestData.performSanityCheckBeforeTransmission()){
            log.debug("L44229 : {} reports false for sanity check, failing transmission request", plftRequest.getBarcode());
            plftRequest.sendFailResponse();
            return;
        }

        try {
            log.debug("L44316 : {} Collecting Frames Request: {} Prio: {}", plftRequest.getBarcode(), plftRequest.getId(), plftRequest.getPlRequest().getPriority());
            // Readiness is judged against the current time on every pass, so the loop stops once
            // no frame is ready now, even if later frames remain.
            while (plftRequestData.isNextFrameReady(System.currentTimeMillis()).isReady()) {
                // Checked per frame, so a stop takes effect after at most one frame or one 100 ms
                // wait.
                if (interrupted) {
                    log.debug("L44331 : {} Collection interrupted, preparing for Pause and Restart", plftRequest.getBarcode());
                    plftRequest.getData(null).prepareRequestForPauseAndRestart();
                    return;
                }

                // the size of the transmission request queue on the drivers in the infrastructure must be kept within
                // the configured bounds specified
                if(transmissionEngine.getRequestQueueSize() < PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.REPOSITORY_SIZE)){
                    // Fired before every frame taken from this request, not only the first.
                    plftRequest.getPlRequest().getCallbacks().transmissionStarted(new PLLifeCycleCallbacks.TransmissionStartedResponse(plftRequest.getSubcell()));
                    final Frame frame = plftRequestData.getNextFrame();

                    log.debug("L66015 : {} Collected frame: {} from Request: {} sending to transmission engine", plftRequest.getBarcode(), frame.getFrameId(), plftRequest.getId());

                    // The calculated time is the divisor below, so zero is skipped; for example
                    // 200000 gives 60000000 / 200000 = 300.
                    if(plftRequest.getCalculatedTransTime() != 0) {
                        serverStat.setValue(ServerStatusSubsystem.PLFT, ServerStatusKey.TRANSMISSION_REQUEST_SNAPSHOT,
                                new TransmissionRequestSnapshot(plftRequest.getPlRequest().getRequestType().name(),
                                        plftRequest.getBarcode().getPLTypeId(),
                                        plftRequest.getCalculatedTransTime(),
                                        60000000L / plftRequest.getCalculatedTransTime()));
                    } else {
                        log.debug("L44890 : {} Transmission time not calculated, TRANSMISSION_REQUEST_SNAPSHOT is unreliable.",
                                plftRequest.getBarcode());
                    }

                    // The frame is marked TRANSMITTING only after its command has been queued on
                    // the engine.
                    transmissionEngine.addIRCommand(new IRTransmissionCmd(frame));
                    frame.setState(FrameState.TRANSMITTING);
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        log.debug("L44315 : {} Collection interrupted, preparing for Pause and Restart", plftRequest.getBarcode());
                        plftRequest.getData(null).prepareRequestForPauseAndRestart();
                        return;
                    }
                }
            }
            log.debug("L44317 : {} No more ready frames to collect", plftRequest.getBarcode());
        } catch (PLFTRequestData.NoMoreFrames e) {
            log.debug("L44273 : {} PLFTRequest id: {} claimed to have ready frame but none was available.", plftRequest.getBarcode(), plftRequest.getId());
        } catch (InfrastructureFailure ex) {
            log.debug("L90182 : {} PLFTRequest id: {} infrastructure is busy with bs commands", plftRequest.getBarcode(), plftRequest.getId());
        }
    }

    public void stopCollecting(){
        interrupted = true;
    }

    public void restartCollection(){
        interrupted = false;
    }



}
