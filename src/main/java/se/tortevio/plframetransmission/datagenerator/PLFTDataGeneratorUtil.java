/*
 * Wraps a list of frames into a new FrameChainList and installs it on request data, replacing the
 * chain list it had. MCMI request data gets the frames added without a protocol mask. Any other
 * data has them added under its active protocol's mask.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataDMMCMI;

public class PLFTDataGeneratorUtil {
	private static final Logger log = LogManager.getLogger(PLFTDataGeneratorUtil.class);

	public static void loadPLFTRequest(PLFTRequestData frameChainSetter, List<Frame> frameList) {
		FrameChainList frameSet = new FrameChainList();
		if (frameChainSetter instanceof PLFTRequestDataDMMCMI) {
			frameSet.addMCMI(frameList);
		} else {
			byte protMask = frameChainSetter.getPlftRequest().getActiveProtocol().getProtocolMask();
			frameSet.add(frameList, protMask);
		}
		frameChainSetter.setFrameChainList(frameSet);
	}
}
