/*
 * Roaming and ping handling for IR-Keys, built on RoamingCommandBase. Both request builders attach
 * the same frame set, a single chain holding one ping frame. They differ only in the factory used,
 * and so in the request data type they cast to. When the base class delivers a response with new
 * subcell information, a forced update request is sent as the follow-up.
 */
package se.tortevio.pricerlabel.irKey;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.ProvidesNewSubcellInformation;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.d1dm.RoamingCommandBase;
import se.tortevio.serverapi.ec.ConfigId;

public class RoamingCommandIRKey extends RoamingCommandBase implements Command {
	
	private static final Logger log = LogManager.getLogger(RoamingCommandIRKey.class);
	
	public RoamingCommandIRKey(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}


	@Override
	protected CommandState processResponseSpecific(PLFTResponse plftr, ProvidesNewSubcellInformation newSubcellInfo) {
		// The follow-up keeps the barcode and the original request's priority and uses config id
		// -1. It takes the roam stage and the new home subcell from the response information.
		return sendResultingRequest(new PLRequest(PLRequestType.FORCED_UPDATE, getBarcode(), plftr.getPlRequest().getPriority()), new ConfigId(-1), newSubcellInfo.getRoamStageOnAck(), newSubcellInfo.getNewHomeSubcell());
	}

	/**
	 * Builds one chain with one ping frame, addressed to the label's PL id under the IR-Key
	 * protocol id. The frame is linked back to the request it belongs to.
	 */
	private FrameChainList createFrameSet(PLFTRequest plftRequest) {
		// Prepare Ping frames
		Frame frame = new Frame(PLFrameSpecification.createPingFrameForAudit(plftRequest.getBarcode().getPLId(), IRKeyFrameGenerator.PROTOCOL_ID),
				FrameType.PING_FRAME);

		FrameChainList roamingframeset = new FrameChainList();
		ArrayList<Frame> roamingframelist = new ArrayList<>();
		roamingframelist.add(frame);
		roamingframeset.add(roamingframelist);
		frame.setPlftRequest(plftRequest);
		return roamingframeset;
	}

	/**
	 * Generate PLFTRequest for Scan roaming infrastructure
	 */
	@Override
	public PLFTRequest generateRoamingPLFTRequest(PLRequest plRequest) {
		log.info("I43136 : System gets the RoamingCommand  for IRKey  with  PLBarcode " + getBarcode());
		// Roaming factory variant: its data must be PLFTRequestDataRoam for the cast below to
		// succeed.
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequestForRoaming(pricerLabel, plRequest, getRechargeTime());
		((PLFTRequestDataRoam) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(createFrameSet(plftRequest));

		return plftRequest;
	}

	@Override
	public PLFTRequest generatePingPLFTRequest(PLRequest plRequest) {
		log.info("L67371 : System gets the RoamingCommand  for IRKey  with  PLBarcode " + getBarcode());
		// Plain transmission factory: its data must be PLFTRequestDataD1, the same type that the
		// IR-Key commands fill.
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, getRechargeTime());
		((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(createFrameSet(plftRequest));

		return plftRequest;
	}
}
