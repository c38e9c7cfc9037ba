/*
 * Unchecked, so callers need not declare it; the message goes straight to RuntimeException.
 */
package se.tortevio.serverapi.errors;

/**
 * Thrown when a label type is looked up that the ESL configuration does not hold.
 */
public class EslTypeDoesNotExistException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	public EslTypeDoesNotExistException(String szMessage)
	{
		super(szMessage);
	}
}
