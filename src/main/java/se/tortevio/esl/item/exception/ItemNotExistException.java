/*
 * ItemException subtype that also keeps the ItemId passed in with the message, so a handler can
 * read back which item was involved through getItemId.
 */
package se.tortevio.esl.item.exception;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;

public class ItemNotExistException extends ItemException
{
	private static final long	serialVersionUID	= 1L;

	private ItemId				itemId;

	public ItemNotExistException(String szMessage, ItemId itemId)
	{
		super(szMessage);
		this.itemId = itemId;
	}

	
	public ItemId getItemId()
	{
		return itemId;
	}
}
