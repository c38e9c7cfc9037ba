/*
 * Reads a transceiver's threshold multiplier parameter and saves it on the current transceiver
 * through the base station.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxThresholdMultiplierCmd extends IRBsTD_GETTRXPARCmd {
	
	public IRBsTrxThresholdMultiplierCmd(Basestation bs) {
		 super(bs, TransceiverParams.TRXPAR_TRSHMULT);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// The raw signed byte at index 9 is passed as is, without the 0xFF mask that the threshold
		// command applies.
		currentTransceiver.setThresholdMultiplier(frame[9]);
		bs.saveTRXState(currentTransceiver);
		return;
	}

	@Override
	public String getName() {
		return "IRBsTrxThresholdMultiplierCmd";
	}

}
