/*
 * Builds a two-frame chain for a DM MCMI battery check: a microprocessor wake-up frame followed by
 * a battery status frame for the label's PL id. The okFrame flag, set at construction, selects the
 * battery OK or battery not-OK frame bytes. The chain is then loaded into the request's data
 * through the shared utility.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.dm.DMMCMIFrameSpecification;

public class PLFTDataGeneratorDMMCMIBatteryCheck extends PLFTDataGeneratorBase {
    private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMMCMIBatteryCheck.class);
    /**
     * True selects the battery OK frame; false selects the not-OK frame.
     */
    private final boolean okFrame;

    PLFTDataGeneratorDMMCMIBatteryCheck(PLFTRequest plftRequest, boolean okFrame) {
        super(plftRequest);
        this.okFrame = okFrame;
    }

    private Frame getBatteryCheckFrame() {
        if (okFrame) {
            log.debug("L67109 : {} Generating Bat High Frame", plftRequest.getBarcode());
            final byte[] hBytes = DMMCMIFrameSpecification.getBATTERY_OKFrame(plftRequest.getBarcode().getPLId());
            return new Frame(hBytes);
        } else { // Bat low
            log.debug("L67110 : {} Generating first Bat Low Frame", plftRequest.getBarcode());
            final byte[] l1Bytes = DMMCMIFrameSpecification.getBATTERY_NOTOKFrame(plftRequest.getBarcode().getPLId());
            return new Frame(l1Bytes);
        }

    }

    @Override
    public void execute(BasestationTypes bsType) {
        ArrayList<Frame> frameChain = new ArrayList<>();
        final Frame wakeFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
        // The wake-up frame is added first, so it comes before the battery frame in the loaded
        // chain.
        frameChain.add(wakeFrame);
        final Frame frame = getBatteryCheckFrame();
        frameChain.add(frame);

        PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
    }

    @Override
    public boolean haveDataToTransmitt() {
        return true;
    }
}
