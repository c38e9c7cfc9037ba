/*
 * Unchecked; the message goes straight to RuntimeException, where getMessage returns the key.
 */
package se.tortevio.serverapi.exception;

/**
 * Thrown when a system parameter value is rejected; the message is a resource key.
 */
public class SystemParameterValidationException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	public SystemParameterValidationException(String szMessage)
	{
		super(szMessage);
	}
}
