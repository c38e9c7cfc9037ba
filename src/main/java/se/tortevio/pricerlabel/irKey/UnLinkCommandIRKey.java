/*
 * Overrides two steps of IRKeyCommand, the content of each button frame and the handling of the
 * response; the frames themselves are built by the parent.
 */
package se.tortevio.pricerlabel.irKey;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkIrKey;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

/**
 * Unlink command that clears every button page of the IR key and, on acknowledgement, removes the
 * IR key link.
 */
public class UnLinkCommandIRKey extends IRKeyCommand {

	public UnLinkCommandIRKey(PricerLabel pl, CommonServices commonServices) {
		super(pl, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) {
		// As for the link, a response that is not roaming counts as an acknowledgement.
		if (!plftResponse.isRoaming()) {
			// The unlink is attached to the response as a final task instead of being done here.
			plftResponse.setFinalTask(new FinalTaskUnlinkIrKey());
			return CommandState.DONE_PROCESS_NEXT;
		} else {
			// No final task is set, so the IR key link stays until the roaming handling completes.
			return CommandState.NACK_RESPONSE_SEND_TO_ROAMING;
		}
	}

	@Override
	protected byte[] getBtnFrameContent(IRKeyButtonEntry btn) {
		// The button page is overwritten with zeros of the same length as its configuration.
		return new byte[IRKeyFrameGenerator.getDataFramesForCommand(btn).length];
	}
}
