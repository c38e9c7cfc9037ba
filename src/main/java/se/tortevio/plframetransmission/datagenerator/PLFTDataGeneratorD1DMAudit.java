/*
 * Starts an audit on a label by loading a single ping frame into the request data. execute reads
 * the active protocol's code and builds the ping with FrameCodecStaticFrameGen. It wraps that
 * frame in a one-element chain and hands it to PLFTDataGeneratorUtil.loadPLFTRequest.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Task to start an Audit routine with D1 index
 *
 */
public class PLFTDataGeneratorD1DMAudit extends PLFTDataGeneratorBase {
	private final static Logger log = LogManager.getLogger(PLFTDataGeneratorD1DMAudit.class);

	/*
	 * Constructor is indirect invoked
	 */
	PLFTDataGeneratorD1DMAudit(PLFTRequest plftRequest) {
		super(plftRequest);
	}

	@Override
	public void execute(BasestationTypes basestationType) {
		log.debug("L65573 : Generating ir data for audit command for ESL: " + plftRequest.getBarcode());
		
		// The protocol code is read once and passed to the ping builder, so the frame matches the
		// request's active protocol.
		byte protocolId = plftRequest.getActiveProtocol().getProtocolCode();
		
		// PING Frame
		List <Frame> frameChain = new ArrayList<Frame>();
		Frame frame = FrameCodecStaticFrameGen.getPingFrame(plftRequest, protocolId);
		frameChain.add(frame);
		// The chain holds only the ping frame; getData(null) gives the request data that receives
		// it.
		PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
	}
	
	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
