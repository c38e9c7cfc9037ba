/*
 * Flashes the LED of a price label. processRequest builds a frame request from the label request
 * and the recharge time, attaches an LED data generator that also gets the access code for
 * transmission, queues the request and waits. processResponse ends the command when the label
 * acknowledges and hands a roaming response to the base class nack handling.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class FlashLedCommandD1DM extends NonDisplayCommand {

	private static final Logger log = LogManager.getLogger(FlashLedCommandD1DM.class);


    public FlashLedCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,getRechargeTime());						
		
		// The LED command data is read here only to log its adjusted on-time below.
		PLRequestTypeDataLED requestData = plftRequest.getPlRequest().getCommandData(PLRequestTypeDataLED.class);
		
		/* Create a new data generator and set it on the request
		 */
		PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getLEDTransmissionGenerator(plftRequest, getAccessCodeForTransmission());
		// The generator is attached before queuing, so the transmitted request carries its LED
		// generator.
		plftRequest.getData(null).setDataGenerator(dataGenerator);
			
		log.debug("L52717 : {} Led DM TransmissionRequest created, on for {} secs", getBarcode(), requestData.getAdjustedTime());
						
		addForTransmission(plftRequest);
		return CommandState.WAITING_FOR_RESPONSE;			
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException {
		// A missing acknowledgement is resolved by the base class, which chooses the returned
		// state.
		if (plftResponse.isRoaming()) {  // no ACK received from the label
			return processNackResponse(plftResponse);
		}
		return CommandState.DONE_PROCESS_NEXT;		
	}

}
