/*
 * A BSCommand that asks the basestation for its software id parameter and copies the parsed value
 * onto the Basestation object given at construction.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Reads the basestation software id (TD_GETPAR, PARAM_SWID) and stores it on the basestation.
 */
public class IRBsSwIdCmd extends BSCommand {

	public IRBsSwIdCmd(Basestation bs) {
		// The base class receives the command and parameter, so this class needs no frame code of
		// its own.
		super(bs, BasestationCommand.TD_GETPAR, BasestationParams.PARAM_SWID);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// If extracting the value throws, setSoftwareId is never reached and the basestation keeps
		// its old id.
		bs.setSoftwareId(getValueFromResponse(frame));
	}

	@Override
	public String getName() {
		return "IRBsSwIdCmd";
	}
}
