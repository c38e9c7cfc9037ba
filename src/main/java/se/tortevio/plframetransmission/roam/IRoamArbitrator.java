package se.tortevio.plframetransmission.roam;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoRoamArbitrator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Entry points that roaming code calls on the roam arbitrator. RoamScheduler's sweep job calls
 * executeRoamSweep with the level of the trigger that fired.
 */
public interface IRoamArbitrator {
    /** Immediately execute full roaming sweep for all foreign pl_id in the system */
    void executeFullRoaming();

    /** Trig roam sweep at level 'level' */
    void executeRoamSweep(RoamLevel level);

    /** Do a ping by executing a roaming sweep in specific subcell */
    void executeRoamPingInSubcell(ValidESLBarcode eslBarcode, Subcell subcell, TransmissionPriority priority);

    /** Trig roam sweep for this esl to be executed at fastest possible roaming level */
    void executeRoamSweepAndResetLevel(ValidESLBarcode eslBarcode, TransmissionPriority priority);

    /**
     * Registers this request into the PLFTRequest directory if there is a
     * PLFTRequest in process matching. If no such request is matched the new
     * request is dropped - memberwise not scheduled.
     *
     * @param ourPLFTRequest The request item to register
     */
    void registerRoamRequest(PLFTRequest ourPLFTRequest) throws TransmissionRequestAddException;

    /**
     * Process incoming response for roaming across Subcells. In order to have this response processed we need a match
     *
     * @param responseFrame PLFTRequest response frame
     * @param currentPLFTReq PLFTRequest that was originally registered
     */
    void processRoamResponse(Frame responseFrame, PLFTRequest currentPLFTReq);

    /**
     * Process a timeout and determine whether it was an ordinary user request that failed to timeout or a scheduled roaming request.
     * If it was a roaming request then schedule for roaming, if applicable.
     * @param roamPLFTRequest the request that timed out
     */
    void processTimedOutRequest(PLFTRequest roamPLFTRequest);

    /** Send virtual response, forced "no repeater found" */
    void sendForcedNackResponse(ValidESLBarcode barcode);

    /** Sum up diagnostics both of the roaming profile but also total roaming arbitrator state. */
    DiagnosticsInfoRoamArbitrator generateDiagnosticsInfo();

    /**
     * Redeclaring toString only documents it as part of this interface. Implementations still
     * inherit Object.toString, so they are not forced to override it.
     */
    @Override
    String toString();
}
