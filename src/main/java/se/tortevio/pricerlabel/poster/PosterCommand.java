/*
 * Base for poster commands: a request is turned into a transmission request and queued on the
 * poster service, and any response finishes the command. Subclasses add database bookkeeping
 * around these two steps and then call through to them.
 */
package se.tortevio.pricerlabel.poster;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.poster.PosterServiceImpl;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class PosterCommand extends AbstractCommand {

    PosterCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
        PLFTRequest pLFTRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, null, 0);
        PosterServiceImpl.getInstance().addForTransmission(pLFTRequest);
        // Returning WAITING_FOR_RESPONSE leaves the command open until processResponse is called.
        return CommandState.WAITING_FOR_RESPONSE;
    }

    @Override
    public CommandState processResponse(PLFTResponse plResponse) throws ESLFailStateException, TransmissionRequestAddException {
        // The response content is not inspected; every response ends this command and lets the
        // next one run.
        return CommandState.DONE_PROCESS_NEXT;
    }
}
