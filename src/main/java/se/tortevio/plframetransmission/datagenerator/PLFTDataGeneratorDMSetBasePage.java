/*
 * Builds the frame chain that sets a DM label's base page. The constructor stores the page,
 * keycode and access code and takes a single snapshot of the used registers from the supplier.
 * execute puts a microprocessor wake-up frame first, then a set-base-page frame built by the DM
 * frame specification from the label's PL id, protocol code, access code and page data. The chain,
 * tagged with the active protocol mask, is set on the request data, and the generator always
 * reports data to send.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;

public class PLFTDataGeneratorDMSetBasePage extends PLFTDataGeneratorBase {

    private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMSetBasePage.class);
    private final int page;
    private final int keycode;
    private final short accessCodeForTransmission;
    private final Set<Byte> usedRegs;
    
	PLFTDataGeneratorDMSetBasePage(PLFTRequest plftRequest, int page, int keycode, short accessCodeForTransmission, final Supplier<Set<Byte>> usedRegsSupplier) {
		super(plftRequest);
		this.page = page;
		this.keycode = keycode;
		this.accessCodeForTransmission = accessCodeForTransmission;
		// The supplier is called once at construction, and execute uses this snapshot.
		this.usedRegs = usedRegsSupplier.get();
	}
    
    @Override
    public void execute(BasestationTypes bsType) {
        log.debug("L65576 : " + "Generating ir data for set basepage command for ESL: " + plftRequest.getBarcode());
        Frame pingFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);

        List<Frame> frames = new ArrayList<>();
        frames.add(pingFrame);
        DMPLFrameSpecification spec = DMPLFrameSpecification.getSingleton();
        // The page data also depends on whether the label has the SHORT_FRAMES feature, and its
        // third argument is always false here; one specification singleton serves both calls.
        byte[] frame = spec.createSetBasePageFrame(
                plftRequest.getBarcode().getPLId(),
                plftRequest.getActiveProtocol().getProtocolCode(),
                accessCodeForTransmission,
                spec.createSetBasePageFrameData(page, keycode, false, usedRegs, plftRequest.hasEslFeature(EslFeature.SHORT_FRAMES))
        );
        Frame fr = new Frame(frame);
        frames.add(fr);
        FrameChainList chain = new FrameChainList();
        byte protMask = plftRequest.getActiveProtocol().getProtocolMask();
        chain.add(frames, protMask);
        ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(chain);
    }
    
	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
