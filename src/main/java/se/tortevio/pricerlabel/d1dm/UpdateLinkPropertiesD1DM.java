/*
 * Stores an item id and link properties from the request's command data on the label and finishes
 * at once. No transmission takes place, so a response is rejected as an internal error.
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
import se.tortevio.pricerlabel.request.PLRequestTypeDataLinkProperties;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UpdateLinkPropertiesD1DM extends AbstractCommand {

	public UpdateLinkPropertiesD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		// No transmission is ever queued here, so any response fails the label.
		throw new ESLFailStateException("Internal error, no response expected for command "  + this.getClass().getSimpleName());
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
		// The request must carry PLRequestTypeDataLinkProperties; both values passed on come from
		// this one data object.
		PLRequestTypeDataLinkProperties dataLinkProperties = plRequest.getCommandData(PLRequestTypeDataLinkProperties.class);
		pricerLabel.updateLinkProperties(dataLinkProperties.getValidItemId(), dataLinkProperties.getLinkProperties());
		return CommandState.DONE_PROCESS_NEXT;
	}
}
