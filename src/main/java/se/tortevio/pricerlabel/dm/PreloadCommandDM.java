/*
 * Runs a preload command for a label. The request step builds the LED-free view list, drops
 * secondary views, stores the list on the label and hands off to the inherited update
 * transmission, reporting the preload register as the register type. The acknowledgement step
 * requires that nothing is left to transmit. It then files the sent image under the register
 * recorded in the request, updates keycode status and marks the label as preloaded.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class PreloadCommandDM extends UpdateCommandDM {
	
	private static final Logger log = LogManager.getLogger(PreloadCommandDM.class);

	public PreloadCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {
		boolean includeLed = false;
		ViewList viewList = getViewList(eslModel, linkOrder, includeLed);
		// Only the primary view is left, so exactly one transmission is expected;
		// processAckResponse fails the label if another view is still queued.
		viewList.removeSecondaryViews();
		pricerLabel.setViewList(viewList);
		
		return transmitNextRequestState(plRequest, eslModel, linkOrder, linkProperties, eslProperties, false);
	}

	@Override
	public CommandState processAckResponse(PLFTResponse plftResponse) throws ESLFailStateException {
		// Once the single preloaded view has been acknowledged, any view still waiting means the
		// list held more than one, so the label is put in fail state by throwing.
		if(pricerLabel.getViewList().getNextViewToTransmit().isPresent()) {
			log.error("L45409 : {} Preload has more than one view in transmit queue, failing ESL.", getBarcode());
			throw new ESLFailStateException("Preload has more than one view in transmit queue, failing ESL");
		}
		
		PLRequestTypeDataLastSentView commandData = plftResponse.getPlRequest().getCommandData(PLRequestTypeDataLastSentView.class);
		PricerLabelImageServiceInternal imageService = PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class);
		// The register comes from the last-sent-view data attached to the original request, so the
		// image is filed under the register that was actually written.
		imageService.moveImageFromProcessingToLatest(getBarcode(), commandData.getRegister());
		updateKeycodeStatus(plftResponse);
		pricerLabel.updatePreloaded(true);
		return CommandState.DONE_PROCESS_NEXT;
	}

	@Override
	protected DMRegistrySource.PriceRegister getPriceRegisterType() {
		return DMRegistrySource.PriceRegister.USE_PRELOAD_REGISTER;
	}
	
	@Override
	protected TransmissionParameters getTransmissionParameters(PLRequest plRequest, ESLView view) {
		// Minimal transmission applies to every request this command sends; a request of any type
		// other than PRELOAD gets only that flag.
		TransmissionParameters transmissionParameters = new TransmissionParameters().activateForceMinimalTransmission();		
		// Preload requests try a partial update.
		if(plRequest.getRequestType() == PLRequestType.PRELOAD) {
			transmissionParameters.activateTryPartialUpdate();
		}
		return transmissionParameters;
	}

}
