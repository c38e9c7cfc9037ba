/*
 * An unlink command for DM labels that keeps the request handling it inherits. On any response it
 * attaches a final arbitrary-unlink task to the response and reports the command done, so the next
 * command can run.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskArbitraryUnlinkD1Dm;

public class ArbitraryUnlinkCommandDM extends UnLinkCommandDM {

	private final static Logger log = LogManager.getLogger(ArbitraryUnlinkCommandDM.class);

	public ArbitraryUnlinkCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) {
		plftResponse.setFinalTask(new FinalTaskArbitraryUnlinkD1Dm());
		return CommandState.DONE_PROCESS_NEXT;
	}
}
