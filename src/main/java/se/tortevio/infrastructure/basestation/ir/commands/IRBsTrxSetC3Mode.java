/*
 * Sets a transceiver's C3 mode parameter to match the ENABLE_C3_MODE system parameter. It reuses
 * IRTRX50Command's flow but overrides prepareFrame, so the request is a TD_SETTRXPAR frame
 * addressed to currentTransceiver with one data byte. The reply is only logged.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxSetC3Mode extends IRTRX50Command {
	private static final Logger log = LogManager.getLogger(IRBsTrxSetC3Mode.class);
	
	public IRBsTrxSetC3Mode(Basestation bs) {
		super(bs, BasestationCommand.TD_SETTRXPAR, TransceiverParams.TRXPAR_C3MODE);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// The reply content is not checked.
		log.debug("L90124 : SetC3ModeisDone ");
	}

	@Override
	public String getName() {
		return "IRBsTrxSetC3Mode";
	}
	
	@Override
	protected IRFrame prepareFrame() {
		// The single data byte defaults to 0 and becomes 1 only when the system parameter reads
		// true; the parameter is read again each time a frame is prepared.
		byte[] TRXSETPARData_C3Mode = {0};
		if(PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.ENABLE_C3_MODE)) {
			TRXSETPARData_C3Mode[0] = 1;
		}
		// The frame is addressed with the current transceiver's own address data, and the
		// parameter id comes from TRXPAR_C3MODE.
		byte[] abyTRXFrame = BasestationFrameSpecification.getTD_SETTRXPARFrame(currentTransceiver.getTransceiverAddress().getTRXAddressData(), TRXSETPARData_C3Mode, TransceiverParams.TRXPAR_C3MODE.getValue());
		currentFrame = new IRFrame(this, abyTRXFrame);
		return currentFrame;
	}

}
