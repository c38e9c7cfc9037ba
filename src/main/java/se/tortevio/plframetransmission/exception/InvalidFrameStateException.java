/*
 * Checked exception with a message only, so callers must catch or declare it.
 */
package se.tortevio.plframetransmission.exception;

/**
 * Thrown when a frame is used in a state that does not allow it, e.g. its response is read before
 * one has arrived.
 */
public class InvalidFrameStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFrameStateException(String message) {
		super(message);
	}
}
