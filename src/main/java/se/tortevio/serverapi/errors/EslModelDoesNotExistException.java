/*
 * Unchecked, so callers need not declare it; the message goes straight to RuntimeException.
 */
package se.tortevio.serverapi.errors;

/**
 * Thrown when a label model is looked up that the ESL configuration does not hold.
 */
public class EslModelDoesNotExistException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	public EslModelDoesNotExistException(String szMessage)
	{
		super(szMessage);
	}
}
