/*
 * Generates the frames that change a DM label's access code; oldAccess and newAccess come from the
 * parent generator. When setForAsic is true, the work goes to the setForAsic method with the base
 * station type. Otherwise execute builds a wake-up frame followed by a DM frame that carries the
 * new access code and is addressed with the old one. It then sets that chain, under the active
 * protocol mask, on the request data.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDAccDM;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;

public class PLFTDataGeneratorDMSNAC extends PLFTDataGeneratorDMD1SNAC {
    private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMSNAC.class);
    private final boolean setForAsic;

    PLFTDataGeneratorDMSNAC(PLFTRequest plftRequest, int oldAccess, int newAccess, boolean setForAsic) {
        super(plftRequest, oldAccess, newAccess);
        this.setForAsic = setForAsic;
    }
    
    @Override
    public void execute(BasestationTypes bsType) {
        log.debug("L67313 : {} Generating ir data for SNAC command, sending to asic: {}", plftRequest.getBarcode(), setForAsic);

        if (setForAsic) {
            setForAsic(bsType);
        } else {
            List<Frame> frames = new ArrayList<>();
            frames.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));
            // Addressed with oldAccess while newAccess travels inside the payload as a short,
            // keeping only its low 16 bits; the byte argument is 0 where the keep-alive generator
            // passes the specification's packet id.
            Frame snacFrame = Utils.wrapDMPayloadIntoFrame(plftRequest, oldAccess, (byte) 0, new DMIRSourceLDAccDM((short) newAccess));
            frames.add(snacFrame);
            FrameChainList chain = new FrameChainList();
            chain.add(frames, plftRequest.getActiveProtocol().getProtocolMask());
            ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(chain);
        }
    }
    
	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
