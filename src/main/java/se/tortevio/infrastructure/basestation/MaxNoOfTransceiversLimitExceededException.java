package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.exceptions.BSException;

/**
 * Thrown if the number of transceivers exceeds the maximum value defined.
 */
public class MaxNoOfTransceiversLimitExceededException extends BSException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for MaxNoOfTransceiversLimitExceededException
     */
    public MaxNoOfTransceiversLimitExceededException(String szErrorString) {
        super(szErrorString);
    }

    /**
     * Constructor for MaxNoOfTransceiversLimitExceededException
     */
    public MaxNoOfTransceiversLimitExceededException() {
        super();
    }

}
