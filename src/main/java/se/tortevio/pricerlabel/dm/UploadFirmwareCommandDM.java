/*
 * Upgrades the firmware of a DM label. processRequest takes the hex file records from the firmware
 * distribution package, builds a single transmission request holding one frame chain and queues
 * it. The chain is ordered as a wake-up frame, a frame giving the total data size, one load-data
 * frame per record with a running sequence number, and finally a verify frame. processResponse
 * treats a non-roaming response as success and records the OK state and the package's latest
 * version and removes the label's images. In both cases it then asks for a forced update of the
 * label.
 */
package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceVerifyDM;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestationframecommunication.HexFileRecord;
import se.tortevio.plframetransmission.FrameChain;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UploadFirmwareCommandDM extends AbstractCommand {

    private static final Logger log = LogManager.getLogger(UploadFirmwareCommandDM.class);

    public UploadFirmwareCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    /**
     * Send the FW to the ESL as a chain of load-data frames, one per hex file record.
     */
    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
        DmEslPlusFWDistributionPackage pack = DmEslPlusFWDistributionPackage.getInstance();
        ArrayList<HexFileRecord> hexFileRecords = pack.getHexFileRecords();
        PLFTRequest plftRequest = getFWUpgradeTransmissionRequest(pricerLabel,plRequest, hexFileRecords);

        addForTransmission(plftRequest);

        // The transmission result arrives later through processResponse.
        return CommandState.WAITING_FOR_RESPONSE;
    }

    /**
     * Each payload is wrapped using the label's access code for transmission.
     */
    private static Frame getDMFrame(PricerLabel pricerLabel, PLFTRequest plftRequest, int packetID, byte[] ldDataBytes) {
       return Utils.wrapDMPayloadIntoFrame(plftRequest,pricerLabel.getAccessCodeForTransmission(),(byte)packetID,ldDataBytes);
    }

    private static PLFTRequest getFWUpgradeTransmissionRequest(PricerLabel pricerLabel, PLRequest plRequest, ArrayList<HexFileRecord> hexFileRecords) {
        // The request gets a fixed 60 * 1000 = 60000 instead of the driver's recharge time used by
        // VerifyLedCommandDM.
        PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,60 * 1000);

        DMPLFrameSpecification frameSpecs = DMPLFrameSpecification.getSingleton();

        FrameChain frameChain = new FrameChain();
        // The wake-up frame is added first, at index 0, so the size frame can be inserted after it
        // later.
        Frame pingFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
        frameChain.addFrame(pingFrame);

        // The same packet id is used for every data, size and verify frame in the chain.
        byte packetID = DMPLFrameSpecification.getSingleton().getByPacketID();
        int sequenceNo = 0;
        long totalBytes = 0L;

        for (HexFileRecord hexRecord : hexFileRecords) {
            // The sequence number counts records from 0 and is written into two bytes, so the
            // third record carries sequence 2.
            byte[] sequence = ByteCharConvUtil.convertToByteArray(sequenceNo, 2);
            byte[] dataBytes = hexRecord.getMemData();
            byte[] ldDataBytes = frameSpecs.getLoadDataFrame(sequence, dataBytes);
            Frame ldDataFrame = getDMFrame(pricerLabel,plftRequest,packetID,ldDataBytes);
            // Only the record data lengths are summed, not the frame overhead; records of 16, 16
            // and 8 bytes give 40.
            totalBytes += dataBytes.length;
            sequenceNo++;
            frameChain.addFrame(ldDataFrame);
        }

        // The frame announcing the total size goes right after the wake-up frame.
        Frame ldDataPiFrame=getDMFrame(pricerLabel,plftRequest,packetID,frameSpecs.getLDData_PI_FWFrame(totalBytes));
        // The size frame can only be built once the loop has summed every record, so it is
        // inserted at index 1. This pushes all load-data frames one position back.
        frameChain.addFrame(1,ldDataPiFrame);

        // The verify frame is appended after the last load-data frame, so it is sent last.
        Frame verifyDMFrame = Utils.wrapDMPayloadIntoFrame(plftRequest,pricerLabel.getAccessCodeForTransmission(),packetID,new DMIRSourceVerifyDM());
        frameChain.addFrame(verifyDMFrame);
        FrameChainList frameChainList = new FrameChainList();

        // The single chain is registered under the mask of the request's active protocol.
        byte protMask = plftRequest.getActiveProtocol().getProtocolMask();
        frameChainList.addFrameChain(frameChain, protMask);
        ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameChainList);
        return plftRequest;

    }

    @Override
    public CommandState processResponse(PLFTResponse plftResponse) {
        // A non-roaming response is taken as a successful upgrade. Roaming only logs the failure
        // and changes no stored state.
        if (!plftResponse.isRoaming()) {
            log.debug("L43790 : {} Firmware upgrade successful", getBarcode());
            FirmwareUpgradeController.getSingleton().setFWState(FirmwareStates.OK, getBarcode());
            DmEslPlusFWDistributionPackage pack = DmEslPlusFWDistributionPackage.getInstance();
            // The package's current latest version is recorded as the label's firmware revision.
            int version = pack.getLatestFwVersion();
            DMPLDBManager.getSingleton().updateFWRevision(version, getBarcode());
            // All stored images for the label are removed after a successful upgrade, before the
            // forced update below is requested.
            PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).removeAllImages(getBarcode());
        } else {
            log.debug("L43791 : {} Firmware upgrade failed", getBarcode());
        }
        //Forces an update of the label after the upgrade attempt.
        PricerLabelServiceImpl.getSingleton().forcedUpdate(getBarcode(),plftResponse.getPlRequest().getPriority());
        log.debug("D43817 : Forced update sent after firmware upgrade to {}", getBarcode());
        // The command finishes whatever the outcome, after the forced update has been requested.
        return CommandState.DONE_PROCESS_NEXT;
    }
}
