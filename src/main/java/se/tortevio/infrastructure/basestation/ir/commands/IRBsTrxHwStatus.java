/*
 * Reads a transceiver's hardware status byte, turns it into readable text with one phrase per
 * known set bit, stores that text on currentTransceiver and saves it through the base station.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxHwStatus extends IRBsTD_GETTRXPARCmd {

	private static final Logger log = LogManager.getLogger(IRBsTrxHwStatus.class);
	
	protected IRBsTrxHwStatus(Basestation bs) {
		super(bs, TransceiverParams.TRXPAR_HWSTATUS);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		currentTransceiver.setHwStatus(getTRXHWStatusInfo(frame));
		bs.saveTRXState(currentTransceiver);
	}

	@Override
	public String getName() {
		return "IRBsTrxHwStatus";
	}

	private String getTRXHWStatusInfo ( byte[] frame )
	{			
        // The status byte sits at index 9 of the response; a frame shorter than 10 bytes raises
        // ArrayIndexOutOfBoundsException.
        byte responseByte = frame[9];
        // Phrases are appended straight after the byte's signed decimal value. For example, 0x05
        // yields "5Rx cable fault, +48V failure, ", while 0x40, which has no phrase, yields just
        // "64".
        String statusString = "" + responseByte;
        
        if (responseByte == 0) {
        	statusString = "Normal operation";
        } else {
        
	        // Bits are tested independently, from 0x01 up to 0x20, so several faults can appear in
	        // one string in that fixed order.
	        if ((responseByte & 0x01) != 0) {
	        	statusString = statusString + "Rx cable fault, ";
	    	}
	        
	        if ((responseByte & 0x02) != 0) {
	        	statusString = statusString + "Tx cable fault, ";
	        } 
	        
	        if ((responseByte & 0x04) != 0) {
	        	statusString = statusString + "+48V failure, ";
	        } 
	        
	        if ((responseByte & 0x08) != 0) {
	        	statusString = statusString + "Delay not set, ";
	        } 
	        
	        if ((responseByte & 0x10) != 0) {
	        	statusString = statusString + "TRXD failed to set delay, ";
	        } 
	        
	        if ((responseByte & 0x20) != 0) {
	        	statusString = statusString + "EEPROM Error, ";
	        }     
	        
	        // Every non-zero status is logged as a warning, including one with only bit 0x40 or
	        // 0x80 set, which adds no phrase.
	        log.warn("L44793 : TRX: {}, HW Status: {}", currentTransceiver.toString(), statusString);
        }
        
		return statusString;
	}
}
