/*
 * Switches a label's base page to its primary view, using the register currently active for the
 * label. The model, link order and link properties come in through the Needs* setters and must be
 * set before processRequest. processRequest builds the LED-free view list from them, stores it on
 * the label and passes the primary view to performSetBasepage. That method clears the preloaded
 * flag, gets the register, builds the switch request and transmits it, or finishes at once if no
 * request is built. Subclasses override getRegister, performSetBasepage and the ack hook to change
 * the target register and the flow.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.cmdfactory.NeedsLinkOrderInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsPrimaryViewVerification;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SetBasePageActivePageCommandDM extends SetBasePageCommandDM implements NeedsModelInfo, NeedsPrimaryViewVerification, NeedsLinkOrderInfo{
	

	private static final Logger log = LogManager.getLogger(SetBasePageActivePageCommandDM.class);
	private ESLModel eslModel;
	protected Map<Integer, Item> linkOrder;
	protected Map<Integer, LinkProperties> linkProperties;

	public SetBasePageActivePageCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}
	

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {

		boolean includeLed = false;
		// Unlike the preload command, secondary views stay in the stored list; only the primary
		// view is sent.
		ViewList viewList = getViewList(eslModel, linkOrder, includeLed);
		pricerLabel.setViewList(viewList);
		
		ESLView view = viewList.getPrimaryView();
				
		// multiLink is the inherited field set through setMultiLink.
		return performSetBasepage(plRequest, multiLink, view);
	}
	

	CommandState performSetBasepage(PLRequest plRequest, MultiLink mlink, ESLView view) throws TransmissionRequestAddException {
		// Cleared before the switch is built; the alternate-price subclass reads this flag before
		// it delegates here.
		pricerLabel.updatePreloaded(false);
		int candidateRegister = getRegister();
		PLFTRequest transmissionRequest = createSwitchBasepageTransmissionRequest(plRequest, candidateRegister, view);
		// A null request means there is nothing to send, so the command completes without waiting
		// for an acknowledgement.
		if(transmissionRequest ==null){
			return CommandState.DONE_PROCESS_NEXT;	
		}
		transmitRequest( transmissionRequest, view);
		return CommandState.WAITING_FOR_RESPONSE;			
	}
	
	int getRegister(){
		// Returns the active register for this barcode, type and device capabilities; the
		// alternate-price subclass asks for the inactive one instead.
		return DMPLDBManager.getSingleton().getActiveRegisterForPL(getBarcode(), eslType, pricerLabel.getDeviceCapabilities());					
	}

	@Override
	protected void doCommandUniqueAckProcessing() {}

	@Override
	public ESLModel getEslModel() {
		return eslModel;
	}

	@Override
	public void setEslModel(ESLModel eslModel) {
		this.eslModel = eslModel;
	}

	@Override
	public Map<Integer, Item> getLinkOrder() {
		return linkOrder;
	}

	@Override
	public void setLinkOrder(Map<Integer, Item> linkOrder) {
		this.linkOrder = linkOrder;
	}

	@Override
	public void setLinkProperties(Map<Integer, LinkProperties> linkProperties) {
		this.linkProperties=linkProperties;
	}
}
