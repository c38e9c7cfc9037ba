/*
 * Checked exception carrying only a message; it does not extend ItemException, so a handler for
 * ItemException will not catch it.
 */
package se.tortevio.esl.item.exception;

public class ItemItemIdExistsAsSicException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public ItemItemIdExistsAsSicException(String message)
	{
		super(message);
	}
}
