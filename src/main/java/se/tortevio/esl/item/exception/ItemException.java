/*
 * Base checked exception for item operations, built from a message and optionally a cause.
 */
package se.tortevio.esl.item.exception;

public class ItemException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public ItemException(String szMessage)
	{
		super(szMessage);
	}

	public ItemException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
