/*
 * Checked exception with a message, optionally wrapping the cause.
 */
package se.tortevio.serverapi.exception;

/**
 * Thrown when a request cannot be queued for transmission to a label.
 */
public class TransmissionRequestAddException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public TransmissionRequestAddException(String szMessage)
	{
		super(szMessage);
	}

	public TransmissionRequestAddException(String szMessage, Throwable cause)
	{
		// Keeps the cause, so the underlying failure stays in the stack trace.
		super(szMessage, cause);
	}
}
