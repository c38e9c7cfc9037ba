/*
 * Link command for single-item labels. Setup goes through a DisplayCommandD1Setup, and sending and
 * checksum handling come from DisplayCommandD1. After the base class has chosen a state for a
 * response, LinkCommandD1Dm.processResponseFinal receives the flash-LED keep-alive service, the
 * label, the response and that state, and its result is returned.
 */
package se.tortevio.pricerlabel.d1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1dm.LinkCommandD1Dm;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class LinkCommandD1 extends DisplayCommandD1 {
    private final static Logger log = LogManager.getLogger(LinkCommandD1.class);

    private DisplayCommandD1Setup  commandD1Setup;

	public LinkCommandD1(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
		commandD1Setup = new DisplayCommandD1Setup();
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException {
      // The base handling runs first, so checksums are already updated and persisted when the
      // final step sees the response.
      CommandState result = super.processResponse(plftResponse);
      return LinkCommandD1Dm.processResponseFinal(commonServices.getFlashLedKeepAliveService(), pricerLabel, plftResponse, result);	
	}

	@Override
	public void init(PLRequest plRequest) {
                commandD1Setup.init(plRequest);
	}

	@Override
	public void verifyCommandSetup(PLRequest plRequest) throws ESLFailStateException {
                commandD1Setup.verifyCommandSetup(plRequest);
	}
	
}
