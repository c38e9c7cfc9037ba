/*
 * Sends a TD_GO frame with an optional start address. It always awaits an acknowledge and sleeps
 * for the given delay afterwards when that delay is at least 1 ms.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsBootCmd extends BSCommand {

	private byte[]	startAddress		= null;

	/**
	 * BsBootCommandChain passes a null address and delay 0. BSMiniInitCommandChain passes the hex
	 * image's start address.
	 */
	public IRBsBootCmd(Basestation bs, byte[] startAddress, int delay) {
		super(bs, BasestationCommand.TD_GO, 
				null, true, delay);
		this.startAddress = startAddress; 
	}

	@Override
	public void processResponseFrame( byte[] frame) throws BadResponseException
	{
		// Byte 4 in each response frame tells us which commands it is a response for.
		byte cmd = frame[4];
		
		// Any other command id raises BadResponseException, which leaves BSCommand.setResponse
		// before its signal, although the responded time is already stamped.
		if (cmd != this.command.getValue()) {
			throw new BadResponseException("Expected command " + this.command.getValue() + " in response, got: " + cmd);
		}
		
	}

	@Override
	public IRFrame getFrame() {
        // Overrides the base TD_GO case so the start address is included.
        currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_GOCommand(startAddress));
		return currentFrame;
	}

	@Override
	public String getName() {
		return "IRBsBootCmd";
	}
}
