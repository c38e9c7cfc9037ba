/*
 * Reads the transceiver name parameter through IRTRX50Command's TD_GETTRXPAR flow, stores the
 * decoded string on currentTransceiver and hands the updated transceiver to the base station's IR
 * transmission engine.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxGetName extends IRTRX50Command {

	public IRBsTrxGetName(Basestation bs) {
		super(bs, BasestationCommand.TD_GETTRXPAR, TransceiverParams.TRXPAR_TRXNAME);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		String trxName = getValueFromResponse(frame);
		currentTransceiver.setName(trxName);
		// Only the engine's copy is updated; unlike most sibling commands, no saveTRXState call is
		// made here.
		bs.getIRTransmissionEngine().updateTransceiver(currentTransceiver);
	}

	@Override
	public String getName() {
		return "IRBsTrxGetName";
	}
	
}
