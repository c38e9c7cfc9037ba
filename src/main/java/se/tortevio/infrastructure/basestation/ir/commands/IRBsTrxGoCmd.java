/*
 * A BSCommand that nests a transceiver go frame inside a local-command frame for the basestation
 * to forward. The reply is checked only for its command id; a wrong id is logged with an error
 * code and then thrown, so the caller sees the failure.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * Starts the application of all transceivers: a TRX go frame sent to every transceiver (address
 * 0xff) wrapped in a TD_TRXLOCCMD frame.
 */
public class IRBsTrxGoCmd extends BSCommand {

	private static final Logger log = LogManager.getLogger(IRBsTrxGoCmd.class);

	public IRBsTrxGoCmd(Basestation bs) {
		super(bs, BasestationCommand.TD_TRXLOCCMD, null);
	}

	@Override
	public IRFrame getFrame() {
		// The inner go frame is built with a null argument and becomes the payload of the outer
		// frame.
		byte[] abyTRXFrame = TransceiverFrameSpecification.getTRXCMD_GOFrame(null);
		// The outer frame is kept in the inherited currentFrame before it is returned.
		currentFrame = new IRFrame(this, BasestationFrameSpecification.getTRX_LOCCMDcommand(abyTRXFrame, (byte) 0xff));
		return currentFrame;
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// A matching reply needs no further parsing; the log line also names the expected command
		// id, which the exception message leaves out.
		if (!isExpectedFrameCommandId(frame)) {
			log.error("E80169 : " + bs.getAddress() + " frame TRX Frame Type is wrong. Sent " + getName() + " Recived "
					+ getFrameCommandId(frame) + ", expected " + BasestationCommand.TD_TRXLOCCMD.getValue());
			throw new BadResponseException(bs.getAddress() + " frame TRX Frame Type is wrong. Sent " + getName()
					+ " Recived " + getFrameCommandId(frame));
		}
	}

	@Override
	public String getName() {
		return "IRBsTrxGoCmd";
	}
}
