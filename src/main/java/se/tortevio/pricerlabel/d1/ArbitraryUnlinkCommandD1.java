package se.tortevio.pricerlabel.d1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskArbitraryUnlinkD1Dm;

/**
 * The ArbitraryUnlinkCommandD1 command is used when the link status of a D1
 * label is wrong. The unlinking itself is handled by the final task attached
 * to the response.
 */
public class ArbitraryUnlinkCommandD1 extends UnLinkCommandD1 {

    
    private static final Logger log = LogManager.getLogger(ArbitraryUnlinkCommandD1.class);

    public ArbitraryUnlinkCommandD1(PricerLabel ptl, CommonServices commonServicesRef) {
	super(ptl, commonServicesRef);
    }
    
    /**
     * Very light processing. Attaches a FinalTaskArbitraryUnlinkD1Dm to the
     * response, which does the unlinking when the final task is processed.
     */
    @Override
    public CommandState processResponse(PLFTResponse plftResponse) {
	// The response is not inspected, so a roaming response also ends the command. The unlink
	// itself runs later, from the final task.
	plftResponse.setFinalTask(new FinalTaskArbitraryUnlinkD1Dm());
	return CommandState.DONE_PROCESS_NEXT;
    }

}
