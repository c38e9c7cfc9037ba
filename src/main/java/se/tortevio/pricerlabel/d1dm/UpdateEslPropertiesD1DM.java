/*
 * Applies the ESL properties carried in the request's command data to the label and finishes
 * straight away. Nothing is transmitted, so a response is treated as an internal error.
 */
package se.tortevio.pricerlabel.d1dm;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataEslProperties;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UpdateEslPropertiesD1DM extends AbstractCommand {

	public UpdateEslPropertiesD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		// processRequest never queues a transmission, so reaching this method means the command
		// state went wrong; the label is failed.
		throw new ESLFailStateException("Internal error, no response expected for command "  + this.getClass().getSimpleName());
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
		// Requires PLRequestTypeDataEslProperties to be set on the request; the update happens
		// locally on the label object.
		pricerLabel.updatePLProperties(plRequest.getCommandData(PLRequestTypeDataEslProperties.class).getEslProperties());
		return CommandState.DONE_PROCESS_NEXT;
	}
}
