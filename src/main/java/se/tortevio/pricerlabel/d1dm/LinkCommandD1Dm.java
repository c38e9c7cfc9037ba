/*
 * Post-processes a link command's result. Only a DONE_PROCESS_NEXT result triggers any work: it
 * attaches the D1DM final task, moves the label's home subcell to the linked subcell, and, for
 * labels with the flashing-LED feature, queues a keep-alive setup request to run as the label's
 * next command. The result is always returned unchanged.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.request.FinalTaskLinkD1Dm;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;

public class LinkCommandD1Dm {
	private static final Logger log = LogManager.getLogger(LinkCommandD1Dm.class);

	public static CommandState processResponseFinal(FlashLedKeepAliveService keepAliveService, PricerLabel pricerLabel, PLFTResponse plftResponse, CommandState result) {
		if (result == CommandState.DONE_PROCESS_NEXT) {
			plftResponse.setFinalTask(new FinalTaskLinkD1Dm());
			// The subcells are compared by reference, so the home subcell is updated whenever the
			// request's subcell is a different object.
			if (plftResponse.getPlRequest().getSubcell() != pricerLabel.getHomeSubcell()) {
				pricerLabel.updateHomeSubcell(plftResponse.getPlRequest().getSubcell());
			}
			if (plftResponse.getPlftRequest().hasEslFeature(EslFeature.FLASHING_LED)) {
				// FlashLedKeepAliveRequest after successful link for LED flashing ESL's
				// check if there is already an active flash led request
				boolean activateLedKeepAlive = keepAliveService.containsNotPendingRemoval(pricerLabel.getBarcode());
				PLRequest plRequest = new PLRequest(PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, plftResponse.getBarcode(), plftResponse.getPlRequest().getPriority());
				plRequest.setCommandData(new PLRequestTypeDataLEDKeepAliveSetup(activateLedKeepAlive, PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.STRONG_LED)));
				// The setup request runs as the label's next command and inherits the link
				// request's priority and roam stage.
				plRequest.setRunAsNextCommand(pricerLabel);
				plRequest.setRoamStageOnAck(plftResponse.getPlRequest().getRoamStageOnAck());
				PLRequestQueue.getInstance().add(plRequest);
			}
		}
		return result;
	}
}
