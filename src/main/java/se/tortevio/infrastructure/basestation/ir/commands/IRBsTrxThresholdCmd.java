/*
 * Reads a transceiver's receiver threshold as a two-byte value, stores it on currentTransceiver
 * and saves it through the base station.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxThresholdCmd extends IRBsTD_GETTRXPARCmd {

	private static final Logger log = LogManager.getLogger(IRBsTrxThresholdCmd.class);	
	
	public IRBsTrxThresholdCmd(Basestation bs) {
		 super(bs, TransceiverParams.TRXPAR_THRESH);
	}
	

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		currentTransceiver.setThreshold(getTRXThreshold(frame));	
		bs.saveTRXState(currentTransceiver);
		
		return;
	}

	@Override
	public String getName() {
		return "IRBsTrxThresholdCmd";
	}	

	private int getTRXThreshold( byte[] frame )
	{
		int highByte = frame[9] & 0xFF;
		int lowByte = frame[10] & 0xFF;

		// Big-endian 16-bit value from bytes 9 and 10. The 0xFF masks stop sign extension, so
		// bytes 0x01 and 0x90 give 1*256+144 = 400, and the range is 0 to 65535.
		int thresholdValue = highByte * 256 + lowByte; 
		
		log.debug("D90088 : The TRXReceiverThreshold of TRX <"
				+ currentTransceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: " + bs.getBasestationAddress()
				+ " is: " + thresholdValue );
		
		return thresholdValue;
	}
}
