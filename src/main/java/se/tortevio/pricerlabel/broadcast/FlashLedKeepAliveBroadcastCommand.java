/*
 * Queues an LED keep-alive broadcast for each subcell named in the request data. processRequest
 * reads the keep-alive data from the PLRequest and builds one broadcast PLFTRequest per subcell,
 * with a minimum transmit interval of 0, and hands each to addForTransmission. The display type
 * picks the payload. DM labels get a frame chain from PLFTDataGeneratorDMLed, using the keep-alive
 * key code and the DM broadcast protocol code. Any other type gets a single frame from
 * PLFrameSpecification, using the D1 broadcast protocol code. Responses are not read:
 * processResponse only tells the caller to move on to the next command.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMLed;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAlive;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveServiceImpl;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/** Generates LED Keep-alive broadcast data. */
public class FlashLedKeepAliveBroadcastCommand extends NonDisplayCommand implements LedInformation {

	private static final Logger log = LogManager.getLogger(FlashLedKeepAliveBroadcastCommand.class);

	public FlashLedKeepAliveBroadcastCommand(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plResponse) throws ESLFailStateException, TransmissionRequestAddException {
		return CommandState.DONE_PROCESS_NEXT;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
		
		// The data gives both the subcell list and the display type, and is read through the
		// clearing accessor. The display type is the same on every loop pass, so all subcells of
		// one request take the same branch.
		PLRequestTypeDataLEDKeepAlive requestData = plRequest.getCommandDataAndClear(PLRequestTypeDataLEDKeepAlive.class);
		
		// An empty subcell list queues nothing, and the method still returns DONE_PROCESS_NEXT.
		for (Subcell subcell : requestData.getSubcells()) {
			if (requestData.getDisplayType() == EslDisplayType.DM ) {
				// The keep-alive data is passed where PLRequestTypeDataLED is expected, so the DM
				// generator gets the LED settings straight from the request.
				PLFTRequest plftRequest = generatePLFTRequestDM(plRequest, subcell, requestData, 0);
				super.addForTransmission(plftRequest);
				log.debug("L67461 : {} Added broadcast request to subcell {} for Led Keep alive DM.", getBarcode(), subcell);
			} else {
				PLFTRequest plftRequest = generatePLFTRequestD1(plRequest, subcell, 0);
				super.addForTransmission(plftRequest);
				
				log.debug("L67463 : {} Added broadcast request to subcell {} for Led Keep alive D1.", getBarcode(), subcell);
			}
		}
	return CommandState.DONE_PROCESS_NEXT;
	}

	/**
	 * Builds a broadcast request with null view info and attaches PLFTRequestDataBroadcast to it.
	 * It then asks the DM LED generator for a frame chain, keyed by getKeepAliveKeyCode(true) and
	 * the DM broadcast protocol code. That chain becomes the only entry of a FrameChainList.
	 */
	private PLFTRequest generatePLFTRequestDM(PLRequest plRequest, Subcell subcell, PLRequestTypeDataLED requestData, int minimumTransmitInterval) {
		final PLFTRequest plftRequest = new PLFTRequest(plRequest, null, subcell, minimumTransmitInterval);
		final PLFTRequestDataBroadcast data = new PLFTRequestDataBroadcast(plftRequest);

		plftRequest.setData(data);
		final List<Frame> frameChain = PLFTDataGeneratorDMLed.getFrameChain(plftRequest, FlashLedKeepAliveServiceImpl.getKeepAliveKeyCode(true) ,requestData, PLRequest.getProtocolDMBroadcast().getProtocolCode() );
		final FrameChainList frameset = new FrameChainList();
		// The frame set is stored on the request data that the factory returns for plftRequest,
		// cast to PLFTRequestDataD1, so the data attached just above must be of that type.
		frameset.add(frameChain);

		((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);
		return plftRequest;
	}
	
	/**
	 * Uses the same request envelope as the DM path, but takes no LED data. The payload is one
	 * keep-alive frame built from the D1 broadcast protocol code, so the chain always holds
	 * exactly one frame.
	 */
	private PLFTRequest generatePLFTRequestD1(PLRequest plRequest, Subcell subcell, int minimumTransmitInterval) {
		final PLFTRequest plftRequest = new PLFTRequest(plRequest, null, subcell, minimumTransmitInterval);
		final PLFTRequestDataBroadcast data = new PLFTRequestDataBroadcast(plftRequest);
		plftRequest.setData(data);

		byte[] btn = PLFrameSpecification.createLedKeepAliveBroadcast(PLRequest.getProtocolD1Broadcast().getProtocolCode());
		final Frame frame = new Frame(btn);
		final List<Frame> frameChain = new ArrayList<>();
		frameChain.add(frame);

		final FrameChainList frameset = new FrameChainList();
		frameset.add(frameChain);
		((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);
		return plftRequest;
	}

}
