package se.tortevio.plframetransmission.datagenerator;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Interface for tasks that can operate on a PLDataRequest and generate content for
 * the added PLFrameChains.
 * 
 *
 */
public interface PLFTDataGenerator {
	/**
	 * Replaces the request that the next execute call works on.
	 */
	public void setPlftRequest(PLFTRequest plftRequest);
	
	public boolean haveDataToTransmitt();
	
	public void execute(BasestationTypes basestationType);
	
	
}
