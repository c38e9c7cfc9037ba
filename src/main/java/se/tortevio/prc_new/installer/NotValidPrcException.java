package se.tortevio.prc_new.installer;

/**
 * Thrown if an element from PRC failed.
 *
 */
public class NotValidPrcException extends Exception {

	/**
	 * Fixed at 1 so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public NotValidPrcException(final String message) {
		super(message);
	}

	public NotValidPrcException(final String message, final Throwable t) {
		super(message, t);
	}

}
