/*
 * Sends a label's views one transmission request at a time and keeps the request's per-register
 * checksum map in step with what the label acknowledged. processRequest builds the view list from
 * the model and the single linked item, stores it on the label and starts the first transmission.
 * Each response first updates checksums frame by frame. A non-roaming response then sends the next
 * request, while a roaming response or the end of the sequence persists the changed checksums.
 * processRequest and the ack path read the model, link order, link properties and properties that
 * the setters fill.
 */
package se.tortevio.pricerlabel.d1;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.d1image.PLFTDataGeneratorD1Image;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.cmdfactory.NeedsESLPropertiesInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsLinkOrderInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsPrimaryViewVerification;
import se.tortevio.pricerlabel.cmdfactory.UnsupportedNumberOfLinksException;
import se.tortevio.pricerlabel.d1dm.DisplayCommand;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * The Needs interfaces are how the model, the link order, the link properties and the ESL
 * properties are handed to the command before it runs.
 */
public abstract class DisplayCommandD1 extends DisplayCommand implements NeedsModelInfo, NeedsLinkOrderInfo, NeedsESLPropertiesInfo,
        NeedsPrimaryViewVerification {
    private final static Logger log = LogManager.getLogger(DisplayCommandD1.class);

    protected ESLModel                 eslModel;
    /**
     * Once set, it holds exactly one entry, because setLinkProperties rejects null, empty and
     * multi-entry maps.
     */
    protected Map<Integer, LinkProperties> linkProperties;
    protected ESLProperties            eslProperties;
    /**
     * Once set, it holds exactly one item, under the same rule that setLinkOrder enforces.
     */
    protected Map<Integer, Item>       linkOrder;

    DisplayCommandD1(final PricerLabel pricerLabel, final CommonServices commonServices) {
        super(pricerLabel, commonServices);  
       
    }

    @Override
    public CommandState processRequest(final PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {
        // LED views are always part of the view list for these commands.
        boolean includeLed = true;
        ViewList viewList = getViewList(eslModel, this.linkOrder, includeLed);
        // Stored on the label so that later steps work from the same list that is sent here.
        pricerLabel.setViewList(viewList);

        // The transmission-handling data is built from this exact list before the first request is
        // started.
        plRequest.getCommandData(PLRequestTypeDataViewTransmissionHandling.class).initViewCollections(getBarcode(), viewList, commonServices);
        
        return transmitNextRequestState(plRequest, eslModel, this.linkOrder, this.linkProperties, this.eslProperties); 
    }
    
    @Override
    public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException {
        PLFTRequest plftRequest = plftResponse.getPlftRequest();

        // Every frame's register outcome is applied before the ack or nack branch, so both
        // branches work on updated checksums.
        processResponseRegisters(plftRequest.getData(null).getFrames(),
                plftRequest.getPlRequest().getCommandData(PLRequestTypeDataD1ChecksumMap.class));

        if (isAckReceived(plftResponse)) {
            return processAckResponse(plftRequest);
        }
        
        //Do a snapshot of changed checksums to the DB
        writeChangedChecksumsToDB(plftResponse.getPlRequest().getCommandData(PLRequestTypeDataD1ChecksumMap.class));
        
        // The nack handling decides the state for a roaming response, after the checksums that
        // changed so far have been persisted.
        return processNackResponse(plftResponse);
    }

    /**
     * Only the roaming flag counts here; per-frame acknowledgement is handled in
     * processResponseRegisters.
     */
    private boolean isAckReceived(PLFTResponse plftResponse) {
        return !plftResponse.isRoaming();
    }

    private CommandState processAckResponse(PLFTRequest plftRequest) throws ESLFailStateException, TransmissionRequestAddException {
        // While another request can be sent, the command keeps waiting, and checksums are written
        // only when the sequence ends.
        if (transmitNextRequest(plftRequest.getPlRequest(), eslModel, linkOrder, this.linkProperties, eslProperties)) {
            return CommandState.WAITING_FOR_RESPONSE;
        }
        
        //Do a snapshot of changed checksums to the DB
        writeChangedChecksumsToDB(plftRequest.getPlRequest().getCommandData(PLRequestTypeDataD1ChecksumMap.class));
        
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    protected PLFTRequest getTransmissionRequest(final PLRequest plRequest, final ESLModel eslModel, final ESLView view,
            final ESLFieldData fieldData, final int register,
            final TransmissionParameters pars)
            throws ESLFailStateException {

		// A missing fieldData fails with an unchecked IllegalArgumentException, not
		// ESLFailStateException.
		if (fieldData == null) {
			log.error("L65134 : Internal error, frameGeneratorinfo not set.");
			throw new IllegalArgumentException("Internal error, frameGeneratorinfo not set.");
		}

    	// For labels with the slow flash-and-scroll feature, the freezer scroll time overwrites
    	// the hard flash-off scroll time on the fieldData object passed in.
    	if(getDriverType().hasFeature(EslFeature.SLOW_FLASH_AND_SCROLL, getBarcode())) {
    		fieldData.setHardFlashOffScrollTime(commonServices.getSystemParameter().getInt(SystemParameters.FREEZER_SCROLL_TIME_MS));
    	}
    	
        // The request carries the view id, the register chosen by the caller and the view's own
        // type, plus the recharge time.
        PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,
                new ViewInfo(view.getId(), register, view.getType()),
                this.getRechargeTime());
        PLFTDataGenerator gen = new PLFTDataGeneratorD1Image(plftRequest, this.pricerLabel, commonServices.getConfigService(),
                view, fieldData, commonServices.getSystemParameter());
        // The generator must be attached before arm() and before the frames are requested below.
        plftRequest.getData(null).setDataGenerator(gen);
        plftRequest.arm();
        
        // Side effect, generates all frames up-front.
        plftRequest.getData(null);
        // The returned request already holds its frames, which processResponse later reads for
        // their target registers.
        return plftRequest;
    }

    /**
     * For each frame with a register, ACK_RECEIVED moves that register's last-sent checksum
     * forward, and any other state resets its changed checksum. For example, frames for registers
     * 3 (acked) and 5 (not acked) update 3 and reset 5.
     */
    private void processResponseRegisters(final ArrayList<Frame> frames, PLRequestTypeDataD1ChecksumMap plRequestTypeDataD1ChecksumMap) {
        for (Frame frame : frames) {
        	// A target register of -1 marks a frame that is not tied to a register, so it is
        	// skipped.
        	if(frame.getTargetRegister() == -1) continue;
            if (FrameState.ACK_RECEIVED == frame.getState()) {
                plRequestTypeDataD1ChecksumMap.updateLastSentChecksum(frame.getTargetRegister());
            } else {
            	//Not acknowledged: reset the changed checksum of this register.
                plRequestTypeDataD1ChecksumMap.resetChangedChecksums(frame.getTargetRegister());
            }
        }
    }
    
    /**
     * Persists the changed registers for this label, then clears the changed checksums so that a
     * later snapshot does not write them again.
     */
    private void writeChangedChecksumsToDB(PLRequestTypeDataD1ChecksumMap plRequestTypeDataD1ChecksumMap) {
    	D1PLDBManager.getSingleton().updateRegisters(pricerLabel, plRequestTypeDataD1ChecksumMap);
    	plRequestTypeDataD1ChecksumMap.resetChangedChecksums();
    }
    
    @Override
    protected ESLView.RegisterSource getRegisterSource() {
        // View registers are taken from the config registry source.
        return ESLView.CONFIG_REGISTRY_SOURCE;
    }
    
    @Override
    public void setLinkOrder(Map<Integer, Item> linkOrder) throws UnsupportedNumberOfLinksException {
    	// Exactly one item is accepted. A null or empty map throws with expected 1 and found 0,
    	// and a two-item map throws with expected 1 and found 2. The field is left unchanged
    	// whenever it throws.
    	if(linkOrder != null && !linkOrder.isEmpty()) {
			if(linkOrder.size() > 1) {
				log.warn("L65506 : Trying to link Segment ESL as multiitem. Not supported.");
				throw new UnsupportedNumberOfLinksException("Trying to link Segment ESL as multiitem. Not supported.", 1, linkOrder.size());
			}
			this.linkOrder = linkOrder;
		} else {
			log.error("L65505 : Internal error when linking. No item found.");
			throw new UnsupportedNumberOfLinksException("Internal error when linking. No item found.", 1, 0);
		}
    }

    @Override
	public void setLinkProperties(Map<Integer, LinkProperties> linkProperties) throws UnsupportedNumberOfLinksException {
		// Same one-entry rule as setLinkOrder, applied to the link properties.
		if(linkProperties != null && !linkProperties.isEmpty()) {
			if(linkProperties.size() > 1) {
				log.warn("L44356 : Trying to link Segment ESL as multiitem. Not supported.");
				throw new UnsupportedNumberOfLinksException("Trying to link Segment ESL as multiitem. Not supported.", 1, linkProperties.size());
			}
			this.linkProperties = linkProperties;
		} else {
			log.error("L44355 : Internal error when linking. No item found.");
			throw new UnsupportedNumberOfLinksException("Internal error when linking. No item found.", 1, 0);
		}
	}
    
    @Override
    public ESLModel getEslModel() {
        return this.eslModel;
    }

    @Override
    public void setEslModel(final ESLModel eslModel) {
        this.eslModel = eslModel;
    }
    
	@Override
	public void setEslProperties(ESLProperties eslProperties) {
		this.eslProperties = eslProperties;
	}

	@Override
	public Map<Integer, Item> getLinkOrder() {
		return this.linkOrder;
	}


}
