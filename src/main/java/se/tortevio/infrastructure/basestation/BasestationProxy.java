/*
 * Declares basestation operations for outside callers: removing transceivers, and requesting a
 * reboot or a heavy status command by basestation id, each answered with text.
 */
package se.tortevio.infrastructure.basestation;

import java.util.Set;

import se.tortevio.basesupport.exceptions.BasestationNotReadyException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.infrastructure.basestation.ir.to_remove.TransceiverAddressHWIDMap;

public interface BasestationProxy {

	/**
	 * Removes the given transceivers from the basestation.
	 *
	 * @param oBasestationAddress
	 * @param oTransceiverAddressHWIDMaps
	 * @throws BasestationNotReadyException
	 */
	public void unassignTransciever(BasestationAddress oBasestationAddress,
			Set<TransceiverAddressHWIDMap> oTransceiverAddressHWIDMaps) throws BasestationNotReadyException;

	
	
	/**
	 * BasestationProxyImpl returns text saying the reboot started or why it was refused.
	 */
	public String rebootBasestation(String bsId);
	
	
	String invokeHeavyInfraCommand(String bsId);
}
