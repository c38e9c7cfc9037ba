/*
 * Single-method interface receiving the processed PLRequest and an ESLState, usable as a lambda.
 */
package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

/**
 * Told once when a request has been processed, with the resulting state of the label.
 */
public interface PLLifeCycleDoneCallback {

	void processingDone(PLRequest plRequest, ESLState state);
}
