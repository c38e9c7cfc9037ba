/*
 * Shared base for generators that change a label's access code. It holds the old and new codes
 * passed at construction. setForAsic builds a SNAC frame from the label id, protocol code and both
 * codes, puts it alone in a chain, and loads it through PLFTRequestData.loadFrameSets. It uses a
 * new FrameChainList and the active protocol's mask. Subclasses call setForAsic from execute.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;

/**
 * Task to set new access code for DM&D1
 * 
 *
 */
public abstract class PLFTDataGeneratorDMD1SNAC extends PLFTDataGeneratorBase {
	/**
	 * Code the label currently answers to, written into the frame next to newAccess.
	 */
	protected final int oldAccess;
	/**
	 * Code the label is to switch to.
	 */
	protected final int newAccess;
	
	/*
	 * Constructor is indirect invoked
	 */
	public PLFTDataGeneratorDMD1SNAC(PLFTRequest plftRequest, int oldAccess, int newAccess) {
		super(plftRequest);
		this.oldAccess = oldAccess;
		this.newAccess = newAccess;
	}

	/**
	 * Set access for D1
	 *
	 * @param basestationType type of the base station the frames are generated for
	 */
	final void setForAsic(BasestationTypes basestationType) {
		
		// The frame takes the label id from the barcode, not the barcode object itself, and is
		// tagged as a SNAC frame.
		Frame frame = new Frame( PLFrameSpecification.createSetAccessCode(plftRequest.getBarcode().getPLId(), 
				plftRequest.getActiveProtocol().getProtocolCode(), oldAccess, newAccess), FrameType.SNAC_FRAME);
	
		List<Frame> frameChain = new ArrayList<Frame>();
		frameChain.add(frame);
		List<List<Frame>> frameChains = new ArrayList<List<Frame>>();
		frameChains.add(frameChain);
	
		// The request data comes from the factory for the given base station type. It is cast to
		// PLFTRequestData before the single chain is loaded.
		PLFTRequestData.loadFrameSets((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, basestationType), new FrameChainList(), frameChains,
				plftRequest.getActiveProtocol().getProtocolMask());
	}
}
