/*
 * Checked exception taking a message and optional cause, outside the ItemException hierarchy.
 */
package se.tortevio.esl.item.exception;

public class ItemNameException extends Exception
{
	public ItemNameException(String message)
	{
		super(message);
	}
	
	public ItemNameException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
