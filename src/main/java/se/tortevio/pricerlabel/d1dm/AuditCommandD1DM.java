/*
 * Sends an audit frame to one price label and turns the label's answer into the next command
 * state. processRequest builds a frame-transmission request from the label request and the
 * recharge time, attaches an audit data generator, queues the request and reports that it is
 * waiting for a response. processResponse later receives the response to that frame. A response
 * that is not roaming counts as an acknowledgement and ends the command so the next one can run. A
 * roaming response is handed to the base class nack handling.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class AuditCommandD1DM extends AbstractCommand {

	private static final Logger log = LogManager.getLogger(AuditCommandD1DM.class);

	public AuditCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}
	
	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {

		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,getRechargeTime());

		log.info("I42727 : System gets the PL Audit Request  for PL Barcode {} with  request ID  {}",getBarcode() ,plftRequest.getId()) ;
			

		/* Create a new data generator and set it on the request
		 */
		PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getAuditTransmissionGenerator(plftRequest);
		// The generator is set before the request is queued below, so the request already has its
		// audit generator when it is handed over for transmission.
		plftRequest.getData(null).setDataGenerator(dataGenerator);

		log.debug("D42728 : PL Audit Command: Creates PLFT Request for PLBarcode {} with request ID {}", getBarcode(), plftRequest.getId());
						
		addForTransmission(plftRequest);

		log.info("I42729 : Audit Command send the PLFT Request for transmission for PLBarcode {} with Request ID {}", getBarcode(), plftRequest.getId());

		return CommandState.WAITING_FOR_RESPONSE;
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) {

		// Roaming marks a label that did not answer, so negating it gives true for an acknowledged
		// audit.
		boolean commandResponse = !plftResponse.isRoaming();
		log.info("I42733 :  PL Audit Command get Response {} for PL barcode {} with Request Id {}", commandResponse, getBarcode(), plftResponse.getPlftRequest().getId());

		if (commandResponse) {
			log.info("I42734 :  Update the PL State to: {}", ESLState.OK );
			return CommandState.DONE_PROCESS_NEXT;
		} else { // invalid ack
			log.info("I42737 :  Update the PL State to: {}", ESLState.ROAMING);
			// Nack handling is left to the base class, which decides the returned state.
			return processNackResponse(plftResponse);
		}		
	}

}
