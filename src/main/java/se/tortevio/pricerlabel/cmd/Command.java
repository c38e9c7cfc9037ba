package se.tortevio.pricerlabel.cmd;

import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * A command drives one request on one ESL. processRequest starts it and processResponse handles
 * each response, and each returns the next CommandState. Both may throw DoneProcessNextException,
 * which the factory also uses to skip unsupported request types.
 */
public interface Command extends CommandSetup {
    /**
     * Process plftResponse on esl.
     * 
     * @param plftResponse response to process
     * 
     * @return {@link CommandState} new state
     * 
     * @throws ESLFailStateException if processing
     *         fails
     * @throws TransmissionRequestAddException if adding
     *         transmission request to queue fails
     */
    CommandState processResponse(PLFTResponse plftResponse)
            throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException;

    /**
     * Process esl request.
     * 
     * @param plRequest request to process
     * 
     * @return {@link CommandState} new state
     * 
     * @throws ESLFailStateException if processing
     *         fails
     * @throws TransmissionRequestAddException if adding
     *         new transmission request to queue fails
     */
    CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException;

}
