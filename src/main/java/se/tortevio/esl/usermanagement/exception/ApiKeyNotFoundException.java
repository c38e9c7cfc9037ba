/*
 * Unchecked exception signalling that no API key was found; the message is optional.
 */
package se.tortevio.esl.usermanagement.exception;

public class ApiKeyNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApiKeyNotFoundException(String message) {
		super(message);
	}
	
	public ApiKeyNotFoundException() {
		super();
	}
}
