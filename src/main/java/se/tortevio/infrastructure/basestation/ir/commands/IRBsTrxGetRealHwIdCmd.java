/*
 * Reads a transceiver's hardware id and records it when it differs from the stored one. getFrame
 * first loads currentTransceiver, then picks which parameter to request from its parameter type,
 * and prepareFrame builds the request. The response handler compares the decoded id and, on a
 * change, saves the transceiver and passes the saved instance to the IR transmission engine.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public class IRBsTrxGetRealHwIdCmd extends IRBsTD_GETTRXPARCmd {

	private static final Logger log = LogManager.getLogger(IRBsTrxGetRealHwIdCmd.class);
	
	public IRBsTrxGetRealHwIdCmd(Basestation bs) {
		super(bs, TransceiverParams.TRXPAR_HWID_REAL);
	}

	@Override
	public IRFrame getFrame() {
		loadCurrentTransceiver();
		// transceivers of parameter type 18 and later report the real hw-id
		// as a separate parameter
		if (currentTransceiver.getParType() >= 18) {
			setTrxParam(TransceiverParams.TRXPAR_HWID_REAL);
		} else {
			setTrxParam(TransceiverParams.TRXPAR_HWID);
		}
		return prepareFrame();
	}
	
	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {		
		String trxHWId = getValueFromResponse(frame);
		// A null decoded value leaves the stored id untouched; only a warning is logged.
		if (trxHWId == null) {
			log.warn("W90099 : new HardwareID is empty");
			return;
		}
		
		// Compared ignoring case, so an id that differs only in letter case, such as abc1 against
		// ABC1, is not saved again.
		if (!currentTransceiver.getHardwareID().equalsIgnoreCase(trxHWId)) {
			currentTransceiver.setHardwareID(trxHWId);
			// The instance returned by saveTRXState, not currentTransceiver, is the one marked
			// assigned and handed to the engine.
			Transceiver trx = bs.saveTRXState(currentTransceiver);
			trx.setAssigned(true);
			bs.getIRTransmissionEngine().updateTransceiver(trx);
		}
	}

	@Override
	public String getName() {
		return "IRBsTrxGetRealHwIdCmd";
	}

}
