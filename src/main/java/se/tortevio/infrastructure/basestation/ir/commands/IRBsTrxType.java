/*
 * Reads a transceiver's parameter type, stores it on currentTransceiver and saves it through the
 * base station.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxType extends IRBsTD_GETTRXPARCmd {

	public IRBsTrxType(Basestation bs) {
		 super(bs, TransceiverParams.TRXPAR_TYPE);
	}


	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		currentTransceiver.setParType(getTrxType(frame));
		bs.saveTRXState(currentTransceiver);
		
		return;
	}

	@Override
	public String getName() {
		return "IRBsTrxType";
	}
	
	private int getTrxType ( byte[] frame ) {
		
		// The cast keeps the byte's sign, so 0x12 gives 18 while 0x80 or above gives a negative
		// type; IRBsTrxGetRealHwIdCmd compares this value with 18.
		return  (int)frame[9];
		
	}
}
