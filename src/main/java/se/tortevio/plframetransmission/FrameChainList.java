/*
 * Groups lists of frames into FrameChain objects kept in insertion order, preparing each frame on
 * the way in: its state is set to READY and, unless told otherwise, its request bytes are wrapped
 * in a base-station command. Callers read chains by index with get and use hasMoreFrameChain to
 * step through them. setPLFTRequest links one request to every frame of every chain, and
 * generateDiagnosticsInfo gathers diagnostics from each chain.
 */
package se.tortevio.plframetransmission;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.diagnostics.DiagnosticsInfoFrameChainList;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.infrastructure.basestation.ir.TagId;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class FrameChainList {
	
	private static final Logger log = LogManager.getLogger(FrameChainList.class);
	
	List<FrameChain> frameChainList;

	public FrameChainList() {
		frameChainList = new ArrayList<FrameChain>();
	}
	
	public FrameChain get(int nIndex){
		return frameChainList.get(nIndex);
	}

	public boolean hasMoreFrameChain(int frameChainIndex) {
		// True only if a chain exists after the given index; with 3 chains, index 1 gives 2 > 1,
		// true, and index 2 gives false.
		return frameChainList.size() - 1 > frameChainIndex;
	}

	public void add(List<Frame> frameList){
		// Adds with cNWMN 0 and base-station wrapping on.
		add(frameList,(byte) 0);
	}
	
	public void add(List<Frame> frameList,byte cNWMN){
		add(frameList, cNWMN, true);
	}
	
	public void add(List<Frame> frameList,byte cNWMN,boolean isWrappedByBS){
		// A null or empty list adds nothing, so no empty chain is stored; FrameChain.getFirst
		// would throw on one.
		if ((frameList == null) || (frameList.size() == 0)){
			return;
		}

		// Set State to READY for PL-frame
		frameList.forEach(f -> f.setState(FrameState.READY));
		// When wrapping, each frame's request frame is replaced by a base-station command built
		// from its own request bytes, TagId.SINGLE_FRAME and cNWMN; otherwise the request frame is
		// kept as is.
		if (isWrappedByBS) {

			// Put request-frame in bs-frame
			frameList.forEach(plFrame -> plFrame.setRequestFrame(BasestationFrameSpecification.getTD_TRIRPLCommand(plFrame
					.getRequestFrameBytes(), TagId.SINGLE_FRAME, cNWMN)));

		}
		// The chain holds the given list itself, so later changes the caller makes to that list
		// show up in the chain.
		FrameChain frameChain = new FrameChain(frameList);
		frameChainList.add(frameChain);

	}
	
	/**
	 * Add a list of MCMI frames to the FrameChainList. Frames will be wrapped in BS frame.
	 * @param frameList
	 * 
	 */
	public void addMCMI(List<Frame> frameList){
		
		if ((frameList == null) || (frameList.size() == 0)){
			log.debug("D26328 : Null or empty framelist added to FrameChainList");
			return;
		}
		//Set State to READY for PL-frame
		frameList.forEach(f -> f.setState(FrameState.READY));
		//Put request-frame in bs-frame
		for (Frame plFrame : frameList) {
			// MCMI frames use the long-format command, which takes no cNWMN.
			plFrame.setRequestFrame(BasestationFrameSpecification.getTD_TRIRPLCommandLongFormat(plFrame
					.getRequestFrameBytes(), TagId.SINGLE_FRAME));
		}
		FrameChain frameChain = new FrameChain(frameList);
		frameChainList.add(frameChain);

	}

	public int getSize(){
		return this.frameChainList.size();
	}
	
	public void addFrameChain(FrameChain frameFramechain,byte nwmn){
		// The frames go through the same READY reset and wrapping as add, and a new chain in READY
		// state is stored rather than the given one.
		List<Frame> listFrame = frameFramechain.getFrames();
		add(listFrame, nwmn);
	}
	
	public void setPLFTRequest(PLFTRequest request) {
		if (frameChainList == null || frameChainList.size() == 0) {
			return;
		}
		
		frameChainList.forEach(frameChain -> frameChain.setPlftRequest(request));
	}

	@Override
	public String toString() {
		return "FrameChainList [size: " + frameChainList.size() + "]";
	}
	
	public DiagnosticsInfoFrameChainList generateDiagnosticsInfo() {
		try {
			// The identity hash code ties the diagnostics to this instance; any RuntimeException
			// is returned as stack-trace diagnostics instead of thrown.
			final DiagnosticsInfoFrameChainList result = new DiagnosticsInfoFrameChainList(System.identityHashCode(this));
			frameChainList.forEach(fc -> result.addFrameChain(fc.generateDiagnosticsInfo()));
			return result;
		} catch (final RuntimeException ex) {
			return new DiagnosticsInfoFrameChainList(ExceptionUtils.getFullStackTrace(ex));
		}
	}

	public List<FrameChain> getFrameChainList() {
		// Returns the live internal list, not a copy.
		return frameChainList;
	}
}
