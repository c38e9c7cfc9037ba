/*
 * Checked, so response handlers must declare or catch it; the two-argument form keeps the
 * underlying cause.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 * Thrown when a basestation response frame can not be handled.
 */
public class BadResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadResponseException(String message) {
		super(message);
	}

	public BadResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
