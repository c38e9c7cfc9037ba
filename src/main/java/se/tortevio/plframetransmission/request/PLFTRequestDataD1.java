/*
 * Request data that can pad its frame chains with copies for false-ack handling.
 * setFalseAckAdjustable must run before doAdjustFalseAck, because until then the adjustment
 * returns without changing anything.
 */
package se.tortevio.plframetransmission.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChain;

public class PLFTRequestDataD1 extends PLFTRequestData {

	private static final Logger log = LogManager.getLogger(PLFTRequestDataD1.class);

	/**
	 * Stays false until setFalseAckAdjustable runs, and protocol is read only when this flag is
	 * set.
	 */
	private boolean falseAckAdjustable = false;
	private ProtocolSpecification protocol;

	public PLFTRequestDataD1(PLFTRequest plftRequest) {
		super(plftRequest);
	}

	public void setFalseAckAdjustable(ProtocolSpecification protocol) {
		falseAckAdjustable = true;
		this.protocol = protocol;
	}

	@Override
	protected void doAdjustFalseAck(final int level) {
		if(!falseAckAdjustable) {
			return;
		}
		log.debug("D26450 : Adjusting D1PLFTRequest for false ack level, barcode: "+plftRequest.getBarcode());
		// Copy every existing frame chain once for each extra false ack round.
		final List<ArrayList<Frame>> newChains = new ArrayList<>();
		// All copies are collected before any are added, so the inner loop walks only the original
		// chains; for example, 2 chains with 3 extras give 6 new chains.
		for(int i=0; i< getNumFalseAckExtras(level); i++) {
			for(FrameChain existingChain : frameChainList.getFrameChainList() ) {
				final ArrayList<Frame> newFrames = new ArrayList<>();
				for(Frame existingFrame : existingChain.getFrames()) {
					// Cloning the bytes means no copy shares a byte array with the original, and
					// each copy keeps the original frame type and is bound to this request.
					final Frame newFrame = new Frame(existingFrame.getRequestFrameBytes().clone(), existingFrame.getFrameType());
					newFrame.setPlftRequest(plftRequest);
					newFrames.add(newFrame);
				}
				newChains.add(newFrames);
			}
		}

		for( ArrayList<Frame> chain : newChains) {
			frameChainList.add(chain, protocol.getProtocolMask(), false);
		}
	}
}
