/*
 * Switches a label to the base page held in its inactive register. If the label is roaming or
 * holds no preloaded content, it queues an ordinary UPDATE request and finishes without
 * transmitting. Otherwise it runs the inherited switch against the inactive register. On
 * acknowledgement it calls toggleRegisterStates for the label and clears the preloaded flag.
 */
package se.tortevio.pricerlabel.dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageAlternatePriceCommandDM extends SetBasePageActivePageCommandDM {
	
	private static final Logger log = LogManager.getLogger(SetBasePageAlternatePriceCommandDM.class);

	public SetBasePageAlternatePriceCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}
	
	@Override
	protected int getRegister(){
		// The inactive register is the switch target here, unlike the parent's active register.
		return DMPLDBManager.getSingleton().getInActiveRegisterForPL(getBarcode(), eslType, pricerLabel.getDeviceCapabilities());					
	}
	
	@Override
	protected CommandState performSetBasepage(PLRequest plRequest, MultiLink mlink, ESLView view) throws TransmissionRequestAddException {
		ESLState state = pricerLabel.getPlState();
		// Roaming and not-preloaded both lead to the fallback; only a preloaded, non-roaming label
		// gets the switch frame.
		if(state == ESLState.ROAMING || !pricerLabel.getPreloaded()) {												
			PLRequest newRequest = new PLRequest(PLRequestType.UPDATE, getBarcode(), TransmissionPriority.UpdateBatch);
			newRequest.setModelId(mlink.getModelId());
			log.debug("L67120 : {} SetBasePage command, not preloaded or in roaming, creating new update request: {}", getBarcode(), newRequest);
			// The new request goes on the shared queue at UpdateBatch priority, carrying the
			// link's model id, and this command ends without waiting for a response.
			PLRequestQueue.getInstance().add(newRequest);
			return CommandState.DONE_PROCESS_NEXT;
		} else {
			log.debug("L67119 : {} SetBasePage command, sending switch basepage command." , getBarcode());
			return super.performSetBasepage(plRequest, mlink, view);
		}				
	}
	
	@Override
	protected void doCommandUniqueAckProcessing() {
		// Runs from the inherited processAckResponse before keycode status is updated, so the
		// register states change only after a successful switch.
		DMPLDBManager.getSingleton().toggleRegisterStates(getBarcode(), eslType, pricerLabel.getDeviceCapabilities());
		pricerLabel.updatePreloaded(false);				
	}



}
