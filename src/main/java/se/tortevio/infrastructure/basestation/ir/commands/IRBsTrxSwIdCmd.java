/*
 * A TD_GETTRXPAR subclass that reads the software id parameter of transceivers, writing each reply
 * onto the transceiver currently being queried.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Reads the software id of every assigned transceiver (TRXPAR_SWID) and saves it.
 */
public class IRBsTrxSwIdCmd extends IRBsTD_GETTRXPARCmd {

	public IRBsTrxSwIdCmd(Basestation bs) {
		super(bs, TransceiverParams.TRXPAR_SWID);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// currentTransceiver is inherited state that points at the transceiver this reply belongs
		// to.
		currentTransceiver.setSoftwareID(getValueFromResponse(frame));
		// Saving right after the setter persists each transceiver's id as soon as its own reply
		// has been handled.
		bs.saveTRXState(currentTransceiver);
	}

	@Override
	public String getName() {
		return "IRBsTrxSwIdCmd";
	}
}
