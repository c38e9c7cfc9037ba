package se.tortevio.item;

import se.tortevio.basesupport.pojo.iteminfo.Item;

/**
 * Receives the items that ItemProcessorService walks through, one at a time.
 */
public interface ItemCallback {

	/**
	 * @param item the item
	 * @param i the item's running number, starting at 1
	 */
	void processItem(Item item, int i);
}
