/*
 * A BSCommand that builds its own request frame from a parameter id and a value, then accepts any
 * reply whose command id matches the one sent.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Writes one basestation parameter (TD_SETPAR) with the given value, e.g. parameter 1 with a
 * transmission protocol.
 */
public class IRBsSetParCmd extends BSCommand {

	private final byte paramId;
	private final byte[] value;

	public IRBsSetParCmd(Basestation bs, byte paramId, byte[] value) {
		// No base parameter is passed because getFrame builds the whole frame from paramId and
		// value.
		super(bs, BasestationCommand.TD_SETPAR, null);
		this.paramId = paramId;
		this.value = value;
	}

	@Override
	public IRFrame getFrame() {
		// Each call builds a fresh frame and keeps it in the inherited currentFrame before
		// returning it.
		currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_SETPARCommand(paramId, value));
		return currentFrame;
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// Only the command id of the reply is checked and its payload is ignored, so any reply
		// with the expected id counts as success.
		if (!isExpectedFrameCommandId(frame)) {
			throw new BadResponseException(bs.getAddress() + " wrong response to " + getName() + ": " + getFrameCommandId(frame));
		}
	}

	@Override
	public String getName() {
		return "IRBsSetParCmd";
	}
}
