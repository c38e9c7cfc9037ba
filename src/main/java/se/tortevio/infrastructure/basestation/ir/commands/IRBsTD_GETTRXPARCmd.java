/*
 * Abstract base that fixes the command to TD_GETTRXPAR; a subclass chooses the transceiver
 * parameter and implements processResponseFrame.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Reads one transceiver parameter (TD_GETTRXPAR) from every assigned transceiver; the subclass
 * stores the value of each response on the current transceiver.
 */
public abstract class IRBsTD_GETTRXPARCmd extends TRXCommand {

	protected IRBsTD_GETTRXPARCmd(Basestation bs, TransceiverParams trxParam) {
		// The TRXCommand base receives the command and the parameter to read.
		super(bs, BasestationCommand.TD_GETTRXPAR, trxParam);
	}
}
