package se.tortevio.pricerlabel;

/**
 * A queue that bases on priority to queue PLGeneratorRequests to be sent to Frix.
 */
public interface PLGeneratorQueue {
	/**
	 * Add object to the queue
	 * @param request the request to add
	 */
	void add(PLGeneratorRequest request);

	/**
	 * Take the first available object based on priority.
	 * @return the object.
	 * @throws InterruptedException thrown if the caller's thread is interrupted.
	 */
	PLGeneratorRequest getFirst() throws InterruptedException;
}
