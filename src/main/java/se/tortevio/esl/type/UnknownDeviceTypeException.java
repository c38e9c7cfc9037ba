/*
 * A checked exception with a message, and optionally a cause, for a device type that isn't
 * recognised.
 */
package se.tortevio.esl.type;

public class UnknownDeviceTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownDeviceTypeException(String message) {
		super(message);
	}

	public UnknownDeviceTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
