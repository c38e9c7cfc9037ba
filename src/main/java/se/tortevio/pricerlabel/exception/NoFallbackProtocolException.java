/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package se.tortevio.pricerlabel.exception;

public class NoFallbackProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoFallbackProtocolException(String message) {
		super(message);
	}
}
