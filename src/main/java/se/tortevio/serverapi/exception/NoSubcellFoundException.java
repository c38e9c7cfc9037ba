/*
 * Checked exception that carries only a caller-supplied message, with no cause attached.
 */
package se.tortevio.serverapi.exception;

public class NoSubcellFoundException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public NoSubcellFoundException(String szMessage)
	{
		super(szMessage);
	}
}
