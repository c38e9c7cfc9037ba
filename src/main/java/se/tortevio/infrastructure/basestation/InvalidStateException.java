/*
 * Exception type extending BSException that signals an invalid basestation state; its constructor
 * takes a BasestationState.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.exceptions.BSException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;

public class InvalidStateException extends BSException {
    private static final long serialVersionUID = 1L;

    public InvalidStateException(BasestationState nErrorState) {
    }
}
