/*
 * Handles a roam command for a DM MCMI label by building the MCMI ping frame chain for its barcode
 * and setting it on the request data returned by getData(null); it always reports data to send.
 */
package se.tortevio.plframetransmission.datagenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.dm.DMMCMIFrameSpecification;

public class PLFTDataGeneratorDMMCMIRoam extends PLFTDataGeneratorBase {
    private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMMCMIRoam.class);

    PLFTDataGeneratorDMMCMIRoam(PLFTRequest plftRequest) {
        super(plftRequest);
    }

    @Override
    public void execute(BasestationTypes bsType) {
        log.debug("L65574 : {} Generating ir data for roam command", plftRequest.getBarcode());
        // The roam command reuses the ping chain, and no wake-up frame is added here.
        FrameChainList roamingFrameChainList = DMMCMIFrameSpecification.createMCMIPingFrameChainList(plftRequest.getBarcode());
        plftRequest.getData(null).setFrameChainList(roamingFrameChainList);
    }

	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
