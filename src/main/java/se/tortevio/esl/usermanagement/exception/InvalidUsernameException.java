/*
 * Unchecked exception for a username that resolves to no user.
 */
package se.tortevio.esl.usermanagement.exception;

public class InvalidUsernameException extends RuntimeException {

	public InvalidUsernameException(String message) {
		super(message);
	}
}
