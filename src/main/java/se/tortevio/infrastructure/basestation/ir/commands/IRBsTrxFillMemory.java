/*
 * Sends the transceiver fill-memory command wrapped inside a TD_TRXLOCCMD base-station frame.
 * TransceiverFrameSpecification builds the inner transceiver frame, BasestationFrameSpecification
 * embeds it, and the reply is accepted without being inspected.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxFillMemory extends BSCommand {
	
	public IRBsTrxFillMemory(Basestation bs) {
		super(bs, BasestationCommand.TD_TRXLOCCMD, null, true, 1000);
	}

	@Override
	public IRFrame getFrame(){
		byte[] abyTRXFrame = TransceiverFrameSpecification.getTRXCMD_FILLMEMFrame();
		// The inner frame is passed as payload together with 0xFF; the result is kept in
		// currentFrame as well as returned, in the same way as the other commands here.
		currentFrame = new IRFrame(this, BasestationFrameSpecification.getTRX_LOCCMDcommand(abyTRXFrame, (byte) 0xFF));
		return currentFrame;
	}

	@Override	
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// no action needed for these commands.
	}

	@Override
	public String getName() {
		return "IRBsTrxFillMemory";
	}
}
