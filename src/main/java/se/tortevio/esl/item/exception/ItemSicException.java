/*
 * Checked exception holding only a message, outside the ItemException hierarchy.
 */
package se.tortevio.esl.item.exception;

public class ItemSicException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ItemSicException(String message)
	{
		super(message);
	}
}
