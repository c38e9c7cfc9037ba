/*
 * Handles an audit command for a DM MCMI label by building the MCMI ping frame chain for the
 * label's barcode and storing it as the frame chain of the request's data object. It keeps no
 * state beyond the request and always reports data to send.
 */
package se.tortevio.plframetransmission.datagenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.dm.DMMCMIFrameSpecification;

public class PLFTDataGeneratorDMMCMIAudit extends PLFTDataGeneratorBase {
    private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMMCMIAudit.class);

    PLFTDataGeneratorDMMCMIAudit(PLFTRequest plftRequest) {
        super(plftRequest);
    }

    @Override
    public void execute(BasestationTypes bsType) {
        log.debug("L65575 : Generating ir data for audit command for ESL: " + plftRequest.getBarcode());
        // The audit sends the same MCMI ping chain that the roam generator builds.
        FrameChainList pingFrameChainList = DMMCMIFrameSpecification.createMCMIPingFrameChainList(plftRequest.getBarcode());
        ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(pingFrameChainList);
    }
    
    @Override
    public boolean haveDataToTransmitt() {
        return true;
    }
}
