/*
 * Declares creating and updating items from an ItemUpdateRequest plus a list of sics, checking
 * existence, dropping an item from a cache, and scheduling an update for a later Date.
 */
package se.tortevio.esl.item;

import java.util.Date;
import java.util.List;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;

public interface ItemUpdateService {

	/**
	 * Takes the item as it stands before the change; the sic, sic-id and name exceptions are all
	 * checked, so callers must handle each.
	 */
	ItemUpdateInfo updateItem(List<String> sics, ItemUpdateRequest itemUpdateRequest, Item oldItem) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException;

	void removeItemFromCache(ItemId itemId);

	ItemUpdateInfo createItem(List<String> sics, ItemUpdateRequest itemUpdateRequest) throws ItemException, ItemSicIdExistsAsItemException, ItemSicException, ItemNameException;

	boolean itemExists(ItemId itemId);

	void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date validFrom);
}
