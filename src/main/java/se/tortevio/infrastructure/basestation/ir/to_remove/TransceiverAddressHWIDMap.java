/*
 * Pairs a transceiver address with a hardware id string; both values are set only by the
 * constructor and read back through the two getters.
 */
package se.tortevio.infrastructure.basestation.ir.to_remove;

import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;

public class TransceiverAddressHWIDMap {
	private TransceiverAddress oTransceiverAddress;
	private String szHWID;
	
	public TransceiverAddressHWIDMap(TransceiverAddress oTransceiverAddress, String szHWID) {
		this.oTransceiverAddress = oTransceiverAddress;
		this.szHWID = szHWID;
	}
	
	public TransceiverAddress getTransceiverAddress() {
		return oTransceiverAddress;
	}
	
	public String getHWID() {
		return szHWID;
	}
}
