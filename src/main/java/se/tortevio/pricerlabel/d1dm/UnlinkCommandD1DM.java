/*
 * Unlinks a label by first finding a subcell through which it answers, then queuing the actual
 * unlink request. processRequest fails labels with the NO_UNLINK_ARBITRATION feature. Otherwise it
 * stores a sorted list of every other subcell as command data and pings through the request's
 * current subcell. Each roaming response to processResponse pops the next subcell from that list
 * and pings again. An answered ping, or running out of subcells, queues a follow-up request to run
 * next on the label, or hands the response straight to the unlink command.
 */
package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * If we receive a direct packet then this will be sent to a roaming ESL, otherwise it's sent to, by us, linked ESL
 *
 */
public class UnlinkCommandD1DM implements Command {
	private static final Logger log = LogManager.getLogger(UnlinkCommandD1DM.class);
	/**
	 * Label this command acts on; its barcode is stamped on every follow-up request built here.
	 */
	private final PricerLabel pricerLabel;
	private final CommonServices commonServices;

	public UnlinkCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		this.pricerLabel = pricerLabel;
		this.commonServices = commonServices;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
		// Labels with the NO_UNLINK_ARBITRATION feature must not go through this subcell search,
		// so the label is failed at once instead of being pinged.
		if (plRequest.hasEslFeature(EslFeature.NO_UNLINK_ARBITRATION, pricerLabel.getBarcode())) {
			log.warn("L67362 : {} Internal Error, unlink arbitration attempted for poster, failing esl.", plRequest.getBarcode());
			// Internal error
			throw new ESLFailStateException("Internal Error, unlink arbitration attempted for poster, failing esl.");
		}
		// Copied into a new ArrayList because the list is then filtered, sorted and later consumed
		// with remove(0), none of which should touch the service's own collection.
		List<Subcell> allSubcells = new ArrayList<>(commonServices.getSubcellService().getAllSubcells());
		// The first ping below is built from plRequest, which still carries its current subcell,
		// so that subcell is left out of the fallback list. For example, subcells [C, A, B] with
		// current B leave [C, A].
		allSubcells.removeIf(subcell -> subcell.equals(plRequest.getSubcell()));
		// Sorting by Subcell's natural order fixes the order in which fallbacks are tried: [C, A]
		// becomes [A, C].
		Collections.sort(allSubcells);

		// This list is the only state carried between responses; processResponse shrinks it by one
		// entry per roaming answer.
		UnlinkCommandD1DMData data = new UnlinkCommandD1DMData(allSubcells);
		plRequest.setCommandData( data );

		PLFTRequest plftRequest = PLFTRequestFactory.getPLFTRequestPing(pricerLabel, commonServices, plRequest);
		commonServices.getTransmissionRequestService().addForTransmission(plftRequest);

		return CommandState.WAITING_FOR_RESPONSE;
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		PLRequest plRequest = plftResponse.getPlRequest();
		// Without the stored list there is no record of which subcells remain, so the search
		// cannot continue and the command fails.
		if (!plRequest.commandDataExists(UnlinkCommandD1DMData.class)) {
			log.warn("L67361 : {} Internal error: No data provided to the UnlinkD1DM command. Failing ESL.", pricerLabel.getBarcode());
			// Guessing fail might be good because we've not registered which subcell to use
			return CommandState.FAILED;
		}

		UnlinkCommandD1DMData reqData = plRequest.getCommandData(UnlinkCommandD1DMData.class);

		PLRequestType next;
		// Only UNLINK_INIT_FINDING_LINKED leads to the linked unlink; every other request type
		// falls through to UNLINK_ACTUAL_NOT_LINKED_XXX.
		if (plRequest.isOfType(PLRequestType.UNLINK_INIT_FINDING_LINKED)) {
			next = PLRequestType.UNLINK_ACTUAL_LINKED;
		} else {
			next = PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX;
		}

		// A roaming response sends the search on to the next subcell; a non-roaming response ends
		// the search on the current one.
		if (plftResponse.isRoaming()) {
			// Empty means every subcell has been pinged without a non-roaming answer.
			if (reqData.getAllSubcellsPerType().isEmpty()) {
				// Direct always uses ACK if available. if configured to use, dont perform unlink.
				if (commonServices.getSystemParameter().getBoolean(SystemParameters.ACK_REQUIRED_FOR_UNLINK)) {
					// With ACK_REQUIRED_FOR_UNLINK set, no new transmission is queued; the unlink
					// command processes this same response directly.
					return performUnlinkWithoutResponse(pricerLabel, commonServices, plftResponse, (next == PLRequestType.UNLINK_ACTUAL_LINKED));
				}
				// Otherwise an UNLINK_ACTUAL_LINKED request is queued on the subcell the label
				// service returns for this barcode.
				return performUnlinkTransmission(pricerLabel, commonServices, plRequest);
			}
			// Takes the smallest remaining subcell. With [A, C], the first roaming answer pings A,
			// the next pings C, and a third finds the list empty.
			plRequest.setSubcell(reqData.getAllSubcellsPerType().remove(0));

			PLFTRequest plftRequest = PLFTRequestFactory.getPLFTRequestPing(pricerLabel, commonServices, plRequest);
			commonServices.getTransmissionRequestService().addForTransmission(plftRequest);
			return CommandState.WAITING_FOR_RESPONSE;
		}

		PLRequest newRequest;
		// A positive security level together with the ACCESS_CODE feature puts a
		// SET_NEW_ACCESS_CODE request first, with next passed in its data. Otherwise the unlink
		// type is queued directly.
		if ((commonServices.getSystemParameter().getInt(SystemParameters.ESL_SECURITY_LEVEL) > 0) &&
				plftResponse.getPlRequest().hasEslFeature(EslFeature.ACCESS_CODE, pricerLabel.getBarcode())) {
			// We're not Roaming, ESL answered => Has to have access code

			newRequest = new PLRequest(PLRequestType.SET_NEW_ACCESS_CODE, pricerLabel.getBarcode(), plRequest.getPriority());

			SetNewAccessCodeData data = new SetNewAccessCodeData(0, null, next);
			newRequest.setCommandData(data);
		} else {
			newRequest = new PLRequest(next, pricerLabel.getBarcode(), plRequest.getPriority());
		}
		// Uses the request's subcell, which at this point is the one whose ping drew the
		// non-roaming answer.
		return generateNewPLRequest(plRequest, newRequest, plRequest.getSubcell());
	}

	/**
	 * Static so the unlink command can be run without an instance. It builds the command for the
	 * linked or not-linked unlink type through CommandFactory and returns whatever that command's
	 * processResponse returns for the given response.
	 */
	public static CommandState performUnlinkWithoutResponse(PricerLabel pricerLabel, CommonServices commonServices, PLFTResponse plftResponse, boolean eslLinked) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		PLRequestType next;
		if (eslLinked) {
			next = PLRequestType.UNLINK_ACTUAL_LINKED;
		} else {
			next = PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX;
		}

		return CommandFactory.create(pricerLabel.getBarcode(), next, pricerLabel,
				plftResponse.getPlRequest(), PricerApplicationContextHolder.getBean(ItemServiceInternal.class), commonServices).processResponse(plftResponse);
	}

	/**
	 * Always queues UNLINK_ACTUAL_LINKED. If the label service's subcell name cannot be resolved,
	 * the NoSubcellFoundException is only logged and the request's current subcell is kept.
	 */
	private CommandState performUnlinkTransmission(PricerLabel pricerLabel, CommonServices commonServices, PLRequest plRequest) {
		PLRequest newRequest;
		newRequest = new PLRequest(PLRequestType.UNLINK_ACTUAL_LINKED, pricerLabel.getBarcode(), plRequest.getPriority());
		PricerLabelServiceInternal pricerLabelService = PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class);
		String strSubcell = pricerLabelService.getSubcellForUnlink(pricerLabel.getBarcode(), null);
		Subcell subcell = plRequest.getSubcell();
		try {
			subcell = commonServices.getSubcellService().getSubcell(strSubcell);
		} catch (NoSubcellFoundException ex) {
			log.warn("L90168 : {} no subcell found {}", plRequest.getBarcode(), ex.getMessage());
		}
		return generateNewPLRequest(plRequest, newRequest, subcell);
	}

	/**
	 * Carries the model id and roam stage over from the finished request and sets the chosen
	 * subcell. The request is marked to run next on this label and added to the shared queue.
	 * DONE_PROCESS_NEXT ends this command so the queued one can start.
	 */
	private CommandState generateNewPLRequest(PLRequest plRequest, PLRequest newRequest, Subcell subcell) {
		// Always use same model id as previous request
		newRequest.setModelId(plRequest.getModelId());
		newRequest.setRoamStageOnAck(plRequest.getRoamStageOnAck());
		newRequest.setSubcell(subcell);
		newRequest.setRunAsNextCommand(pricerLabel);
		PLRequestQueue.getInstance().add(newRequest);
		return CommandState.DONE_PROCESS_NEXT;
	}
}
