/*
 * Records one changed shelf talker item by its item id.
 */
package se.tortevio.merchandising;

public interface ShelfTalkerService {

	void saveShelfTalkerChangedItem(String itemId);
}
