/*
 * Checked exception for rejected credentials; callers must declare or catch it.
 */
package se.tortevio.esl.usermanagement.exception;

public class NotAuthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
