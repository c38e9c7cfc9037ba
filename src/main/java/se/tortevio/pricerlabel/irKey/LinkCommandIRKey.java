/*
 * Link command for IR-Keys. It builds the button frames with IRKeyFrameGenerator and treats any
 * non-roaming response as acknowledged.
 */
package se.tortevio.pricerlabel.irKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

public class LinkCommandIRKey extends IRKeyCommand {

	private static final Logger log = LogManager.getLogger(LinkCommandIRKey.class);

	public LinkCommandIRKey(PricerLabel pl, CommonServices commonServices) {
		super(pl, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) {
		// On acknowledgement the home subcell moves to the subcell the request went out on, and
		// the next command may run. A roaming response returns the state that sends the label to
		// roaming.
		if (isAckReceived(plftResponse)) {
			if (plftResponse.getPlRequest().getSubcell() != pricerLabel.getHomeSubcell()) {
				pricerLabel.updateHomeSubcell(plftResponse.getPlRequest().getSubcell());
			}
			return CommandState.DONE_PROCESS_NEXT;
		} else {
			return CommandState.NACK_RESPONSE_SEND_TO_ROAMING;
		}
	}

	/**
	 * Acknowledged here means only that the response is not flagged as roaming.
	 */
	private boolean isAckReceived(PLFTResponse pltr){
		return !pltr.isRoaming();
	}

	@Override
	protected byte[] getBtnFrameContent(IRKeyButtonEntry btn) {
		return IRKeyFrameGenerator.getDataFramesForCommand(btn);
	}

}
