package se.tortevio.pricerlabel.exception;

import se.tortevio.pricerlabel.PLRequest;

/**
 * Exception that carries an optional follow-up request, which may be null when command processing
 * produces none.
 */
public class DoneProcessNextException extends Exception {

	private final PLRequest plRequestToCreate;
	
	public DoneProcessNextException(String message, PLRequest plRequestToCreate) {
		super(message);
		this.plRequestToCreate = plRequestToCreate;
	}

	/**
	 * @return A PLRequest which may exist as a result of command processing
	 */
	public PLRequest getPlRequestToCreate() {
		return plRequestToCreate;
	}
}
