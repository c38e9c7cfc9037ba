/*
 * Sends a switch-basepage frame to a label and, on acknowledgement, can queue a follow-up update.
 * processRequest resolves the view id taken from the request, with ConfigId(-99) passed as the
 * default. It skips roaming labels and otherwise gets the register from a DMRegistrySource set to
 * the preload register. createSwitchBasepageTransmissionRequest builds the frame request for a
 * view and register and attaches a data generator that receives the system key code, the access
 * code and a supplier of the model's used registers. The multi-link must be set through
 * setMultiLink first, because both the request builder and the acknowledgement handler read it.
 * Subclasses add acknowledgement work through doCommandUniqueAckProcessing.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmdfactory.NeedsMultiLinkInfo;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataSetBasePage;
import se.tortevio.pricerlabel.request.PLRequestTypeDataShowViewDM;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUpdateDm;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageCommandDM extends DisplayCommandDM implements NeedsMultiLinkInfo {

	
	private static final Logger log = LogManager.getLogger(SetBasePageCommandDM.class);	
	protected MultiLink multiLink;
	/**
	 * Resolved once at construction from the driver type; subclasses pass it to the register
	 * lookups.
	 */
	final ESLType eslType;

	public SetBasePageCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
		eslType = commonServices.getConfigService().getType(getDriverType().getType());
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {
		ESLState state = pricerLabel.getPlState();
		// The view id is cleared from the request as it is read.
		ESLView view = commonServices.getConfigService().getView(plRequest.getCommandValueAndClear(PLRequestTypeDataShowViewDM.class, new ConfigId(-99)));
		// A roaming label gets no transmission and the command completes immediately.
		if(state != ESLState.ROAMING) {
			DMRegistrySource rs = new DMRegistrySource(DMRegistrySource.PriceRegister.USE_PRELOAD_REGISTER, pricerLabel,  commonServices.getConfigService());
			PLFTRequest plftRequest = createSwitchBasepageTransmissionRequest(plRequest, view.getESLRegister(rs), view);
			transmitRequest(plftRequest, view);
			return CommandState.WAITING_FOR_RESPONSE;				
		} else {													
			return CommandState.DONE_PROCESS_NEXT;
		}
	}

	void transmitRequest(PLFTRequest plftRequest, ESLView view) throws TransmissionRequestAddException {
		addForTransmission(plftRequest);
		log.debug("L43613 : {} Setting basepage to view {} ", getBarcode(), view.getType());			
	}

	PLFTRequest createSwitchBasepageTransmissionRequest(PLRequest plRequest, int register, ESLView view) {
		// The model is looked up from the link's model id, not from any model set on a subclass.
		ESLModel eslModel = commonServices.getConfigService().getModel(multiLink.getModelId());
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, new ViewInfo(view.getId(), register, view.getType()), getDriverType().getScreenRefreshTime());
		// The used-register lambda is only evaluated when the generator calls it, using the model
		// captured above and the request's driver.
		PLFTDataGenerator dataGen = PLFTDataGeneratorFactory.getSetBasePageTransmissionGenerator(plftRequest, register, getKeyCode(), getAccessCodeForTransmission(), () -> eslModel.getUsedRegistersNoLed(getBarcode(), plRequest.getDriver()) );
		plftRequest.getData(null).setDataGenerator(dataGen);
		return plftRequest;	
	}
	
	private int getKeyCode(){
		// Uses the system-wide key code, not a per-timestamp code from PreloadKeyCodes.
		return PLDBManager.getSingletonX().getSystemKeyCode();		
	}

	void doCommandUniqueAckProcessing() {
	}

	@Override
	public CommandState processAckResponse(PLFTResponse plftResponse) {
		PLFTRequest plftRequest = plftResponse.getPlftRequest();
		// The subclass hook runs first, before keycode status is updated.
		doCommandUniqueAckProcessing();
		// Set keycode only when successfully sent.
		updateKeycodeStatus(plftResponse);
		// The flag is read and cleared, with false as the default; when true, an UPDATE request at
		// the original priority is built with the link's model and subcell.
		if(plftRequest.getPlRequest().getCommandValueAndClear(PLRequestTypeDataSetBasePage.class, false)){
			// send PLRequest to update
			PLRequest plRequest = new PLRequest(PLRequestType.UPDATE, getBarcode(), plftRequest.getPlRequest().getPriority());					
			plRequest.setModelId(multiLink.getModelId());
			plRequest.setSubcell(multiLink.getSubcell());
			plRequest.setCommandData(new PLRequestTypeDataUpdateDm(true));
			// Marked to run as the next command for this label, so the final update follows the
			// switch directly.
			plRequest.setRunAsNextCommand(pricerLabel);
			log.debug("L67118 : {} Response handling setBasePage command, "
					+ "an final update requested by PLRequest, new PLRequestId: {}", 
					getBarcode(),plRequest.getId());
			PLRequestQueue.getInstance().add(plRequest);
		}
		return CommandState.DONE_PROCESS_NEXT;
	}

	@Override
	public void setMultiLink(MultiLink multiLink) {
		this.multiLink=multiLink;		
	}
}
