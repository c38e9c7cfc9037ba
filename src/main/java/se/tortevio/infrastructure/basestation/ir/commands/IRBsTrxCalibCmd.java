/*
 * Builds a TD_SETTRXPAR command that sends parameter 13 with the single data byte 6, and checks
 * only that the reply carries the expected command id. The subcell passed to the constructor
 * appears only in the debug line written when the frame is built. getFrame stores the new frame in
 * currentFrame before returning it, and isTransmissionHoldMode reports true for this command.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.Subcell;

public class IRBsTrxCalibCmd extends BSCommand{

	private static final Logger log = LogManager.getLogger(IRBsTrxCalibCmd.class);
	
	/**
	 * Fixed payload and parameter id sent with every frame; nothing in this class changes them
	 * after construction.
	 */
	private byte[] paramData = {6};
	private byte paramId = (byte) 13;
	private Subcell subcell;
	
	IRBsTrxCalibCmd(Basestation bs, Subcell subcell){
		super(bs, BasestationCommand.TD_SETTRXPAR, null, true, 200);
		this.subcell = subcell;
	}
	
	@Override
	public boolean isTransmissionHoldMode() {
		return true;
	}

	@Override
	public IRFrame getFrame() {
		log.debug("L52188 : Calibration started in subcell " + subcell.toString());
		// 0xFF goes in the argument position where IRBsTrxSetC3Mode passes a transceiver's own
		// address data.
		currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_SETTRXPARFrame((byte) 0xFF, paramData, paramId));
		return currentFrame;
	}
	
	protected void processResponseFrame(byte[] frame) throws BadResponseException {		
		// Only the command id of the reply is checked and its payload is never read, so any reply
		// with a matching id is accepted; a mismatch is logged and raised as BadResponseException
		// for the caller to handle.
		if (!isExpectedFrameCommandId(frame)) {
			log.error("E80193 : " + bs.getAddress()+ " frame TRX Frame Type is wrong. Sent " + getName()
				+ " Recived " + getFrameCommandId(frame) + ", expected " + BasestationCommand.TD_TRXLOCCMD.getValue());
			throw new BadResponseException(bs.getAddress()+ " frame TRX Frame Type is wrong. Sent " + getName()
			  + "Recived " + getFrameCommandId(frame));
		}
	}
	
	@Override
	public String getName() {
		return "IRBsTrxCalibCmd";
	}
}
