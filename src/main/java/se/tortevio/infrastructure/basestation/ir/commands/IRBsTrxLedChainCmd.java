/*
 * Reads a transceiver's IR LED chain status, maps the status byte to a text, stores it on
 * currentTransceiver and saves it through the base station.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsTrxLedChainCmd extends IRBsTD_GETTRXPARCmd {

	private static final Logger log = LogManager.getLogger(IRBsTrxLedChainCmd.class);	
	
	public IRBsTrxLedChainCmd(Basestation bs) {
		super(bs, TransceiverParams.TRXPAR_LEDCHAIN);
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
		// getTrxLedChain runs before the save, so the saved transceiver already carries the new
		// text.
		currentTransceiver.setLedChainStatus(getTrxLedChain(frame));	
		
		bs.saveTRXState(currentTransceiver);
		return;
	}

	@Override
	public String getName() {
		return "IRBsTrxLedChainCmd";
	}	

	private String getTrxLedChain( byte[] frame )
	{
		// The default is the decimal value of frame[9] and is kept for any code other than 0, 1 or
		// 2; for example, byte 0x05 is stored as "5", and 0xFF as "-1" because Java bytes are
		// signed.
		String irLEDStatus = "" + frame[9];
		
		// At most one of the three checks matches. Only code 1, broken chains, is logged at warn
		// level; codes 0 and 2 are logged at debug, and other codes are not logged.
		if(frame[9] == 0)
		{
			irLEDStatus = "IR LED chains are working"; 
			
			log.debug("L90085 : The IRLEDChainInfo of TRX <"
					+ currentTransceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: " + bs.getBasestationAddress()
					+ " " + irLEDStatus);
		}
		
		if(frame[9] == 1)
		{	
			irLEDStatus = "IR LED chains are broken";
			
			log.warn("L44332 : The IRLEDChainInfo of TRX <"
					+ currentTransceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: " + bs.getBasestationAddress()
					+ " " + irLEDStatus);			
		}
		
		if(frame[9] == 2)
		{	
			irLEDStatus = "IR LED chains are not tested yet";
			
			log.debug("L44336 : The IRLEDChainInfo of TRX <"
					+ currentTransceiver.getTransceiverAddress().getTrxAddressDB() + "> of BS: " + bs.getBasestationAddress()
					+ " " + irLEDStatus);			
		}
		
		return irLEDStatus;
	}
	
}
