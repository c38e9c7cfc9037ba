/*
 * Carries one print job: which item, which label model and how many copies. Lombok generates
 * accessors, equals, hashCode and toString over the four fields, and the class is Serializable so
 * it can be sent as an object.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Print the overlay sticker of an item with a label model, a number of times. The request id is
 * 0 until the request is stored.
 */
@Data
@NoArgsConstructor
public class PrintRequest implements IPrintRequest, Serializable
{
	private static final long	serialVersionUID	= 1L;

	private int					requestId;
	private ItemId				itemId;
	private ConfigId			modelId;
	private int					numOfCopies;

	/**
	 * Leaves requestId at 0, the value for an unstored request; PrintResponse sets it afterwards
	 * through the setter.
	 */
	public PrintRequest(ItemId itemId, ConfigId modelId, int numOfCopies)
	{
		this.itemId = itemId;
		this.modelId = modelId;
		this.numOfCopies = numOfCopies;
	}
}
