/*
 * Starts a roam on a label by reusing the ping frame builder and retagging the result as a roam
 * frame. The frame is built from the request and its active protocol code. It is placed alone in a
 * chain, and the chain is loaded into the request data through PLFTDataGeneratorUtil.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Task to start a Roam routine with D1 index
 *
 */
public class PLFTDataGeneratorD1DMRoam extends PLFTDataGeneratorBase {
	private final static Logger log = LogManager.getLogger(PLFTDataGeneratorD1DMRoam.class);
	
	/*
	 * Constructor is indirect invoked
	 */
	PLFTDataGeneratorD1DMRoam(PLFTRequest plftRequest) {
		super(plftRequest);
	}

	@Override
	public void execute(BasestationTypes BasestationTypes) {
		log.debug("L65570 : {} Generating ir data for roam command" , plftRequest.getBarcode());
		
		byte protocolCode = plftRequest.getActiveProtocol().getProtocolCode();
		Frame frame = FrameCodecStaticFrameGen.getPingFrame(plftRequest, protocolCode);
		// The frame type is changed after building, so the bytes are those of a ping and only the
		// type tag marks it as a roam.
		frame.setFrameType(FrameType.ROAM_FRAME);
		List <Frame> frameChain = new ArrayList<Frame>();
		frameChain.add(frame);
		PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
	}
	
	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
