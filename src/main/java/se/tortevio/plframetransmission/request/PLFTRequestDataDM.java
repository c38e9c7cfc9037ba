/*
 * Request data for DM drivers that adds extra rounds of stored verify frames on false-ack
 * adjustment. setFalseAckHandlingData must be called first, or doAdjustFalseAck only logs and
 * returns.
 */
package se.tortevio.plframetransmission.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.Frame;

public class PLFTRequestDataDM extends PLFTRequestData {

	private static final Logger log = LogManager.getLogger(PLFTRequestDataDM.class);

	private List<Frame> faVerifyFrames;
	private byte faProtocolMask;

	public PLFTRequestDataDM(PLFTRequest plftRequest) {
		super(plftRequest);
	}

	public void setFalseAckHandlingData(ArrayList<Frame> verifyFrames, byte protocolMask) {
		this.faVerifyFrames = verifyFrames;
		this.faProtocolMask = protocolMask;
	}

	@Override
	protected void doAdjustFalseAck(final int level) {
		if(faVerifyFrames == null) {
			log.debug("D26458 : {} No adjustment performed for DMPLFTRequest for false ack level", plftRequest.getBarcode());
			return;
		}
		log.debug("D26429 : {} Adjusting DMPLFTRequest for false ack level", plftRequest.getBarcode());
		for(int i=0; i< getNumFalseAckExtras(level); i++) {
			final ArrayList<Frame> sendFrames = new ArrayList<>();
			for(final Frame fr : faVerifyFrames) {
				// Each round builds fresh frames from cloned bytes, so no frame object or byte
				// array is shared between rounds or with the stored set.
				sendFrames.add(new Frame(fr.getRequestFrameBytes().clone()));
			}

			// Each round is loaded with the stored protocol mask; for example, 3 extras load the
			// verify set three times.
			loadFrameSet(this, frameChainList, sendFrames, faProtocolMask);
		}
	}


}
