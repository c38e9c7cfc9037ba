package se.tortevio.pricerlabel;

import se.tortevio.pricerlabel.request.PriorityChangeRequester;

/**
 * An interface for objects that are sent into the PLGeneratorQueue
 */
public interface PLGeneratorRequest extends PriorityChangeRequester {
	/**
	 * Get the associated PLRequest.
	 *
	 * @return the associated request.
	 */
	PLRequest getPlRequest();
}
