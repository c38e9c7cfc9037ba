/*
 * Extends the print request with the stored row's data: item name, print state and two timestamps.
 * Because callSuper is true, equality also compares the inherited fields, so two responses with
 * different request ids are never equal.
 */
package se.tortevio.serverapi.print;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.PrintState;

/**
 * A stored print request with its id, the item's name, its print state and times.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PrintResponse extends PrintRequest
{
	private static final long	serialVersionUID	= 1L;

	private String				itemName;
	private PrintState			printState;
	private Date				lastPrintedTime;
	private Date				createdTime;

	/**
	 * Builds through the parent's three-argument constructor, which leaves requestId at 0. It then
	 * sets the id with the setter, since the parent has no constructor that takes it.
	 */
	public PrintResponse(int requestId, ItemId itemId, ConfigId modelId, int numOfCopies, String itemName, PrintState printState,
			Date lastPrintedTime, Date createdTime)
	{
		super(itemId, modelId, numOfCopies);
		setRequestId(requestId);
		this.itemName = itemName;
		this.printState = printState;
		this.lastPrintedTime = lastPrintedTime;
		this.createdTime = createdTime;
	}
}
