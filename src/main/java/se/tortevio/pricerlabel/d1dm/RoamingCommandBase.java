/*
 * Supplies the fixed request and response handling shared by roaming commands. processRequest asks
 * the subclass to build the roaming transmission and registers it as a roam request.
 * processResponse either replays the roam after a forced NACK or checks that the response carries
 * new-subcell information before delegating to processResponseSpecific. Subclasses use
 * sendResultingRequest to queue the follow-up request that a roam ACK produces.
 */
package se.tortevio.pricerlabel.d1dm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.ProvidesNewSubcellInformation;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.RoamingCommandRequestGeneration;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class RoamingCommandBase extends NonDisplayCommand implements RoamingCommandRequestGeneration {

    private static final Logger log = LogManager.getLogger(RoamingCommandBase.class);

    protected RoamingCommandBase(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    protected abstract CommandState processResponseSpecific(PLFTResponse plftResponse, ProvidesNewSubcellInformation newSubcellInfo);

    /**
     * Forced updates run as the label's next command. Every follow-up is stamped with the model
     * id, the roam stage and the new subcell before queuing, and the roaming command always ends
     * with DONE_PROCESS_NEXT.
     */
    protected CommandState sendResultingRequest(PLRequest plRequest, ConfigId modelId, RoamStage roamStageOnAck, Subcell subcell) {
        if (plRequest.isOfType(PLRequestType.FORCED_UPDATE)) {
            plRequest.setRunAsNextCommand(pricerLabel);
        }
        plRequest.setModelId(modelId);
        plRequest.setRoamStageOnAck(roamStageOnAck);
        plRequest.setSubcell(subcell);
        PLRequestQueue.getInstance().add(plRequest);
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * This method is final so every subclass registers through the roam path and reports the
     * roaming wait state.
     */
    @Override
    public final CommandState processRequest(PLRequest request) throws TransmissionRequestAddException, ESLFailStateException {
        log.debug("L42954 : {} System gets the RoamingCommand", getBarcode());
        final PLFTRequest plftRequest = generateRoamingPLFTRequest(request);
        log.debug("L42956 : {} RoamingCommand sending the PLFTRequest for transmission", getBarcode());
        this.commonServices.getTransmissionRequestService().registerRoamRequest(plftRequest);
        return CommandState.ESL_IN_ROAMING_WAITING_FOR_RESPONSE;
    }

    @Override
    public final CommandState processResponse(PLFTResponse response) throws ESLFailStateException, TransmissionRequestAddException {
        if (response.isRoaming()) {
            log.debug("L44561 : {} Roaming NACK received. Only way this can happen is if a forced NACK has been requested. There should be a queued request, otherwise we fail.", getBarcode());
            // If another request is already queued for the label, this command ends and lets that
            // request run. Otherwise the roam is sent again from the original request.
            if (pricerLabel.peekRequestForExecution() != null) {
                return CommandState.DONE_PROCESS_NEXT;
            }
            return processRequest(response.getPlRequest());
        }
        // Subclasses can rely on the cast below because any other data type ends the command as
        // FAILED.
        if (!(response.getData() instanceof ProvidesNewSubcellInformation)) {
            log.error("E44118 : Internal Error, illegal response type: " + response.getClass());
            return CommandState.FAILED;
        }
        log.debug("L42960 : {} RoamingCommand get Response {} with Request Id: {}", this.getBarcode(), !response.isRoaming(), response.getPlftRequest().getId());
        return processResponseSpecific(response, (ProvidesNewSubcellInformation) response.getData());
    }

}
