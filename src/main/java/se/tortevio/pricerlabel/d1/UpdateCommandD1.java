/*
 * Update command for single-item labels. Sending, response handling and checksum handling all come
 * from DisplayCommandD1. init and verifyCommandSetup hand the request to a DisplayCommandD1Setup,
 * which attaches the checksum map and view-transmission data and then checks that both exist.
 */
package se.tortevio.pricerlabel.d1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

public class UpdateCommandD1 extends DisplayCommandD1 {
    private final static Logger log = LogManager.getLogger(UpdateCommandD1.class);

    private DisplayCommandD1Setup  commandD1Setup;

	public UpdateCommandD1(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
		// Each command instance owns its setup helper, created once in the constructor.
		commandD1Setup = new DisplayCommandD1Setup();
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
