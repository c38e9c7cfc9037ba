/*
 * Checked exception, so callers that run a view's rules and conversions must handle or declare it.
 */
package se.tortevio.eslconfig.rnc.excpetion;

/**
 * Thrown when the rules and conversions of a view can not be run.
 */
public class RCEngineExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public RCEngineExecutionException(String message) {
		super(message);
	}

	public RCEngineExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
