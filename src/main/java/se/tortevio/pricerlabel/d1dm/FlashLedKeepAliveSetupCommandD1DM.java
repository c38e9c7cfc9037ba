/*
 * Sends an LED keep-alive setup frame to a price label. The model arrives through setEslModel,
 * which must be called before the frame generator asks for the used registers. processRequest
 * queues a frame whose generator gets the access code and a supplier of the model's used
 * registers, based on the add-to-keep-alive flag, the driver and the barcode. processResponse
 * reports an acknowledgement to the keep-alive service and ends the command. A roaming response
 * goes to the base class nack handling instead.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * This command sets up LED keep alive on the label.
 */
public class FlashLedKeepAliveSetupCommandD1DM extends NonDisplayCommand implements NeedsModelInfo {

	private static final Logger log = LogManager.getLogger(FlashLedKeepAliveSetupCommandD1DM.class);
	/**
	 * Null until setEslModel is called; it is read when the register supplier built in
	 * processRequest runs, not when the request is built.
	 */
	private ESLModel eslModel;

	public FlashLedKeepAliveSetupCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,getRechargeTime());						
		
		PLRequestTypeDataLEDKeepAliveSetup requestData = plftRequest.getPlRequest().getCommandData(PLRequestTypeDataLEDKeepAliveSetup.class);
		
		/* Create a new data generator and set it on the request
		 */
		PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getLEDKeepAliveSetupTransmissionGenerator(
				plftRequest, getAccessCodeForTransmission(), () -> eslModel.getUsedRegisters(requestData.isAddToKeepAlive(), plRequest.getDriver(), getBarcode()));
		plftRequest.getData(null).setDataGenerator(dataGenerator);
			
		log.debug("L67458 : {} Led DM Keep Alive TransmissionRequest created, add to keep alive: {}", getBarcode(), requestData.isAddToKeepAlive());
						
		addForTransmission(plftRequest);
		return CommandState.WAITING_FOR_RESPONSE;
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException {
		if (plftResponse.isRoaming()) {  // no ACK received from the label
			return processNackResponse(plftResponse);
		}
		// The keep-alive service is told about the setup only after an acknowledgement; a roaming
		// response returns above without notifying it.
		commonServices.getFlashLedKeepAliveService().keepAliveSetupAck(getBarcode());
		return CommandState.DONE_PROCESS_NEXT;		
	}

	@Override
	public void setEslModel(ESLModel model) {
		this.eslModel = model;		
	}

}
