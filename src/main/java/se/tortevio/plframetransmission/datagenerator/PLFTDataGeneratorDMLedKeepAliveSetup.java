/*
 * Builds the infrared frame chain for a LED keep-alive setup request on a DM label. The
 * constructor stores the access code and takes one snapshot of the used registers from the
 * supplier. execute reads the request's LED keep-alive command data and packs it into a
 * PIDataImage. It wraps that image into a DM frame and loads it, behind a microprocessor wake-up
 * frame, into the request data chosen for the base station type. The generator always reports data
 * to send.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveServiceImpl;

public class PLFTDataGeneratorDMLedKeepAliveSetup extends PLFTDataGeneratorBase implements LedInformation{

    private final short accessCode;
    /**
     * Shared zero passed for the four short fields of the PIDataImage.
     */
    private static final short zero = 0;
    private final Set<Byte> usedRegs;

    public PLFTDataGeneratorDMLedKeepAliveSetup(PLFTRequest plftRequest, short accessCode, Supplier<Set<Byte>> usedRegsSupplier) {
        super(plftRequest);
        this.accessCode = accessCode;
        // The supplier is called once, here, so execute works on this snapshot and not on later
        // changes.
        this.usedRegs = usedRegsSupplier.get();
    }

    @Override
    public void execute(BasestationTypes bsType) {
        // Create frame chain  
        final Frame microProcessorWakeupFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest); // Generate microprocessor wakeup command
        final PLRequestTypeDataLEDKeepAliveSetup requestData = plftRequest.getPlRequest().getCommandData(PLRequestTypeDataLEDKeepAliveSetup.class);
        boolean flashkey = false;
        boolean sequence = true;
        // Arguments are positional and many are plain booleans, so their order must match the
        // PIDataImage constructor exactly; the key code and one flag both follow isAddToKeepAlive,
        // and another flag follows isStrongLed.
        final PIDataImage piDataImage = new PIDataImage(
                0, PIDataImage.CompressionType.NONE,(byte)8, zero, zero, zero, zero,
                FlashLedKeepAliveServiceImpl.getKeepAliveKeyCode(requestData.isAddToKeepAlive()),
                flashkey, true, usedRegs, false, sequence, requestData.isAddToKeepAlive(), requestData.isStrongLed(),
                false, false, false, false
        );
        final Frame frame = Utils.wrapDMPayloadIntoFrame(plftRequest, accessCode,
                DMPLFrameSpecification.getSingleton().getByPacketID(), new se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI(piDataImage));
        // set source pl request for the generated frame 
        frame.setPlftRequest(plftRequest);
        List<Frame> frameChain = new ArrayList<Frame>();
        frameChain.add(microProcessorWakeupFrame);
        frameChain.add(frame);
        // The wake-up frame is first in the list, ahead of the data frame; a fresh FrameChainList
        // is passed along with the list and the active protocol's mask.
        PLFTRequestData.loadFrameSet((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, bsType),
                new FrameChainList(), frameChain, plftRequest.getActiveProtocol().getProtocolMask());
    }

    @Override
    public boolean haveDataToTransmitt() {
        return true;
    }

}
