/*
 * Standalone checked exception with just a message; it does not extend ItemException.
 */
package se.tortevio.esl.item.exception;

public class ItemSicIdExistsAsItemException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ItemSicIdExistsAsItemException(String message)
	{
		super(message);
	}
}
