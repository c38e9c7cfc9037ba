/*
 * Base for DM display commands. It routes a transmission response to the ack or nack handler,
 * builds requests through FrameGeneratorFactory, and supplies a DMRegistrySource for choosing
 * registers. Subclasses that use the default response routing must override processAckResponse,
 * and those that reach getRegisterSource must override getPriceRegisterType, because the base
 * versions throw. updateKeycodeStatus resets the label's keycode status when the first frame of DM
 * request data is a keycode frame, or when a non-roaming response comes for non-DM data.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataDM;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1dm.DisplayCommand;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class DisplayCommandDM extends DisplayCommand {

	private static final Logger log = LogManager.getLogger(DisplayCommandDM.class);

	DisplayCommandDM(PricerLabel pricerLabel,CommonServices commonServices) {
		super( pricerLabel,commonServices);
		
	}

	
	/**
	 * Implement this when the DM response should be restricted to handle only acks 
	 * @param plftResponse
	 * @return
	 * @throws ESLFailStateException
	 * @throws TransmissionRequestAddException
	 * @throws DoneProcessNextException
	 */
	protected CommandState processAckResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		throw new PricerRuntimeException("Internal error, if this process response default impl is used, the processAckResponse method should be implemented in the subclass.");
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		if(plftResponse.isRoaming()){
			return processNackResponse(plftResponse);
		}else{
			return processAckResponse(plftResponse);
		}
	}
	
	@Override
	protected PLFTRequest getTransmissionRequest(PLRequest plRequest,ESLModel eslModel, ESLView view, ESLFieldData fieldData,
                                                 int irregnum, TransmissionParameters pars) {
		PLFTRequest plftRequest;
		// A generator is looked up on each call from the label and services, and the view, field
		// data and register number pass through unchanged.
		plftRequest = FrameGeneratorFactory.getFrameGenerator(pricerLabel, commonServices)
				.getTransmissionRequest(plRequest, view, fieldData, irregnum, pars, eslModel);
		log.debug("L43589 : {} Frame Set created for {}", getBarcode(), plRequest.getRequestType());
		return plftRequest;
	}
	
	/**
	 * Only the first frame of DM request data is checked. A DM request whose first frame is not a
	 * keycode frame leaves the status unchanged, while a keycode frame resets it even on a roaming
	 * response.
	 */
	void updateKeycodeStatus(PLFTResponse plftResponse){
		PLFTRequest plftRequest = plftResponse.getPlftRequest();
		if(plftRequest.getData(null) instanceof PLFTRequestDataDM){
			PLFTRequestDataDM plftRequestIRDM=(PLFTRequestDataDM)plftRequest.getData(null);
			Frame frame=plftRequestIRDM.getFrames().get(0);
			if(frame.getFrameType()==FrameType.KEYCODE_FRAME){
				pricerLabel.updateKeyCodeStatus(null, (byte)0);
			}
		}else if(!plftResponse.isRoaming()){
			//this handles the if we got a processed response but it is not a digital media plftRequestIRDM frame, it should still be ACK
			pricerLabel.updateKeyCodeStatus(null, (byte)0);
		}

	}

	@Override
	protected ESLView.RegisterSource getRegisterSource() {
		// A new source is made on each call, so its cached register values last only as long as
		// that source.
		return new DMRegistrySource(getPriceRegisterType(), pricerLabel, commonServices.getConfigService());
	}


	/**
	 * Get how the price register should be decided.
	 *
	 * @return
	 */
	protected DMRegistrySource.PriceRegister getPriceRegisterType() {
		throw new PricerRuntimeException("Internal error, should be handled in sub-class"); 
	}
}
