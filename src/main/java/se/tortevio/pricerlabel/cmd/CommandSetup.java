package se.tortevio.pricerlabel.cmd;

import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

/**
 * Both methods default to doing nothing, so an implementation overrides only the checks or setup
 * it needs.
 */
public interface CommandSetup {
    /**
     * Verify sanity of command
     * 
     * @param plRequest the request to verify
     * 
     * @throws ESLFailStateException thrown if invalid command
     */
    default void verifyCommandSetup(PLRequest plRequest) throws ESLFailStateException {
    }

    default void init(PLRequest plRequest) {
    }

}
