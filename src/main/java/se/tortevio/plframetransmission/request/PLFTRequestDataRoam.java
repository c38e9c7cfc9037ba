/*
 * Request data for roaming that tracks the roam stage, an ordered queue of candidate subcells and
 * the ACK responses recorded per subcell. processResponse marks the request TRANSMITTED, stores
 * the ACK frame and passes it to the roam arbitrator, and calculateResponseInfo reads that stored
 * frame. The subcell queue is consumed from its front, getBestAckResponse chooses among all
 * recorded ACKs, and clearRoamSubcells empties both the queue and the responses.
 */
package se.tortevio.plframetransmission.request;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.plframetransmission.response.ResponseInfo;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.d1dm.RoamCommandData;

public class PLFTRequestDataRoam extends PLFTRequestData {

	private static final Logger log = LogManager.getLogger(PLFTRequestDataRoam.class);

	private final RoamStage roamStage;
	/**
	 * Kept sorted by setRoamSubcells, and index 0 is the current subcell.
	 */
	private List<Subcell> subcells = new ArrayList<>();
	/**
	 * Holds one entry per subcell, so a second ACK from the same subcell replaces the first.
	 */
	private Map<Subcell, ResponseInfoList> ackResponses = new HashMap<>();

	private boolean sendForcedNack;

	public PLFTRequestDataRoam(PLFTRequest plftRequest) {
		super(plftRequest);
		// Starts at FAST, sweep 1, entered now; createRoamingRequest overwrites this through
		// setRoamStage.
		roamStage = new RoamStage(RoamLevel.FAST, 1, new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public void processResponse(Frame frame) {
		plftRequest.setStateOverwriteLocked(PLFTRequestState.TRANSMITTED);
		log.debug("D26221 : {} Processing roam response from subcell: {}", plftRequest.getBarcode(),plftRequest.getSubcell());
		// Storing the frame before the arbitrator call lets calculateResponseInfo succeed during
		// that call instead of throwing.
		setAckRecievedFrame(frame);
		getPlftRequest().getTrs().getRoamArbitrator().processRoamResponse(frame, getPlftRequest());
	}


	@Override
	public String toString() {
		return "PLFTRoamRequest [barcode=" + plftRequest.getBarcode() + ", roamingStage=" + getRoamStage() + "]";
	}

	@Override
	protected void doAdjustFalseAck(int level) {
	}

	public void setRoamSubcells(List<Subcell> subcells) {
		// Sorts the caller's list in place and keeps it, so later pops change the caller's list
		// too, and an unmodifiable list makes the sort throw.
		Collections.sort(subcells);
		this.subcells = subcells;
	}

	/**
	 * Returns false when the roam follows a NACKed LINK command or when the stop-on-first-ACK
	 * system parameter is set, and true in every other case.
	 */
	public boolean requiresFullRoamSweep() {
		
		//Check if another command is behind roam
		if(plftRequest.getPlRequest().commandDataExists(RoamCommandData.class)) {
			RoamCommandData data = plftRequest.getPlRequest().getCommandData(RoamCommandData.class);
			if (data.getNackedCommand() == PLRequestType.LINK) {
				log.debug("L44586 : {} Roam after link, responding after first ACK.", plftRequest.getBarcode());
				return false;
			}
		}
		
		if(PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.ROAM_IR_STOP_SWEEP_ON_FIRST_ACK)) {
			return false;
		}
		
		return true;
	}

	public ResponseInfoList calculateResponseInfo() {
		// Throws instead of returning null when processResponse has not yet stored an ACK frame.
		if(getAckRecievedFrame() == null) {
			throw new PricerRuntimeException("Internal Error : No ack frame to calculate response info from");
		}
		return PLFTResponseDataImpl.calculateResponseInfo(getAckRecievedFrame());
	}

	public void setRoamStage(final RoamLevel roamLevel, final int roamsweep, final Timestamp enteredRoaming) {
		this.roamStage.setRoamLevel(roamLevel);
		this.roamStage.setRoamSweep(roamsweep);
		this.roamStage.setEnteredRoaming(enteredRoaming);
	}

	public void incrementRoamStage() {
		this.roamStage.incrementRoamStage();
	}

	public RoamStage getRoamStage() {
		return roamStage;
	}

	public Subcell getCurrentRoamSubcell() {
		if (getNofRoamSubcells() == 0) {
			log.error("L65930 : Internal error, no subcells for roaming.");
			throw new PricerRuntimeException("Internal error, no subcells for roaming.");
		}

		return subcells.get(0);
	}

	public int getNofRoamSubcells() {
		return subcells.size();
	}

	public boolean hasRemainingRoamSubcells() {
		// True only when at least two subcells remain, so popCurrentRoamSubcell never empties the
		// queue and throws when just one subcell is left.
		return (getNofRoamSubcells() > 1);
	}

	public void clearRoamSubcells() {
		subcells.clear();
		log.debug("L90152 : clear all subcells from roam request.");
		ackResponses.clear();
	}

	public void popCurrentRoamSubcell() {
		if (!hasRemainingRoamSubcells()) {
			log.error("L65931 : Internal error, no subcells left for roaming.");
			throw new PricerRuntimeException("Internal error, no subcells left for roaming.");
		}
		subcells.remove(0);
	}

	public void addAckResponse(Subcell subcell, ResponseInfoList responseInfo) {
		ackResponses.put(subcell, responseInfo);

	}

	public boolean hasAckResponseBeenReceived() {
		return ackResponses.size() > 0;
	}

	public ResponseInfoData getBestAckResponse(){
		if(ackResponses.isEmpty()) {
			throw new PricerRuntimeException("Internal Error : No ack responses");
		}

		// Starting at -1 lets the first entry win even when its summed strength is 0.
		int bestAckStrength = -1;
		int bestNofTrx = -1;
		ResponseInfoData result = null;
		Iterator<Subcell> iterator = ackResponses.keySet().iterator();

		if (iterator.hasNext()) {
			for (Map.Entry<Subcell, ResponseInfoList> entry : ackResponses.entrySet()) {
				int ackStrength=0;
				// Strength is summed over every response in the list; for example, subcell A with
				// 5 and 4 (9) beats subcell B with a single 8.
				for (ResponseInfo response : entry.getValue().getTrxResponseList()) {
					ackStrength += response.getAckStrength();
				}
				//First prio, highest strength
				if(ackStrength>bestAckStrength) {
					result = new ResponseInfoData(entry.getKey(), entry.getValue());
					bestAckStrength=ackStrength;
					bestNofTrx=entry.getValue().getTrxResponseList().size();
				} else if( (ackStrength == bestAckStrength) &&		//Second prio, equal strength but most trxs 
						(entry.getValue().getTrxResponseList().size()>bestNofTrx)) {
					result = new ResponseInfoData(entry.getKey(), entry.getValue());
					bestAckStrength=ackStrength;
					bestNofTrx=entry.getValue().getTrxResponseList().size();
				}

			}
		}
		if(result == null) {
			throw new PricerRuntimeException("Internal Error : No response find.");
		}
		return result;
	}
	
	/**
	 * Lombok generates a constructor for the two final fields, along with getters, equals,
	 * hashCode and toString.
	 */
	@lombok.Data
	public static class ResponseInfoData{
		private final Subcell subcell;
		private final ResponseInfoList responseInfo;
	}
	

	public void setSendForcedNack(final boolean sendForcedNack) {
		this.sendForcedNack = sendForcedNack;
	}

	public boolean isSendForcedNack() {
		return sendForcedNack;
	}
}
