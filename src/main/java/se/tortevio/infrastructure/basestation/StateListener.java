/*
 * Callback through which a basestation's new state is pushed to its observer.
 */
package se.tortevio.infrastructure.basestation;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;

/**
 * Takes the state changes of one basestation.
 */
public interface StateListener {

	void update(BasestationState state);
}
