/*
 * Wraps prebuilt frame bytes as a TD_TRIRPL command. The frame exists from construction, getFrame
 * returns it, hasMoreFrames is false at once, and any response is accepted without checks.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsContinuousCmd extends BSCommand {

	public IRBsContinuousCmd(Basestation bs, byte[] frameData, int delay) {
		super(bs, BasestationCommand.TD_TRIRPL , null, true, delay);

		// Set here rather than in getFrame, so getFrame only hands back these exact bytes.
		currentFrame = new IRFrame(this, frameData);
	}

	@Override
	public boolean isTransmissionHoldMode() {
		return true;
	}

	@Override
	public IRFrame getFrame() {
		return getCurrentFrame();
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		//No processing needed
	}

	@Override
	public String getName() {
		return "IRBsContinuousCmd";
	}

	public boolean hasMoreFrames() {
		return false;
	}
}
