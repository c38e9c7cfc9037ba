/*
 * Contract for handing items one at a time to an ItemCallback, taking either all items or a given
 * list.
 */
package se.tortevio.item;

import java.util.List;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.esl.item.exception.ItemException;

public interface ItemProcessorService {

	int processAllItems(ItemCallback itemCallback) throws ItemException;

	void processItems( List<Item> items, ItemCallback pfiItemProcessor );
}
