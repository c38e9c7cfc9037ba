/*
 * Sets a new access code on a label. execute does nothing but call the inherited setForAsic, which
 * builds and loads the set-access frame from the old and new codes given at construction.
 */
package se.tortevio.plframetransmission.datagenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Task to set new access code
 * 
 *
 */
public class PLFTDataGeneratorD1SNAC extends PLFTDataGeneratorDMD1SNAC {
	private final static Logger log = LogManager.getLogger(PLFTDataGeneratorD1SNAC.class);

	/*
	 * Constructor is indirect invoked
	 */
	PLFTDataGeneratorD1SNAC(PLFTRequest plftRequest, int oldAccess,
			int newAccess) {
		super(plftRequest, oldAccess, newAccess);
	}
	
	@Override
	public void execute(BasestationTypes basestationType) {
		setForAsic(basestationType);
	}

	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
	
	
}
