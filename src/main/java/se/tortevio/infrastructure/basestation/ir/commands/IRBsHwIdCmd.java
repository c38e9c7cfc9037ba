/*
 * A BSCommand that asks the basestation for its hardware id parameter and copies the parsed value
 * onto the Basestation object given at construction.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Reads the basestation hardware id (TD_GETPAR, PARAM_HWID) and stores it on the basestation.
 */
public class IRBsHwIdCmd extends BSCommand {

	public IRBsHwIdCmd(Basestation bs) {
		// The base class receives the command and parameter, so this class needs no frame code of
		// its own.
		super(bs, BasestationCommand.TD_GETPAR, BasestationParams.PARAM_HWID);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// If extracting the value throws, setHardwareId is never reached and the basestation keeps
		// its old id.
		bs.setHardwareId(getValueFromResponse(frame));
	}

	@Override
	public String getName() {
		return "IRBsHwIdCmd";
	}
}
