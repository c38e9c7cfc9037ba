/*
 * Declares the internal item service contract on top of ItemService: creating and updating items
 * with their SICs, scheduling and reading timed updates, managing the item cache, and looking up
 * items, their SICs and property values. ItemPopulator depends on getAllSICs to fill the SIC list
 * of every Item it builds from a result row.
 */
package se.tortevio.esl.item;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.jpa.entity.item.ItemSic;

public interface ItemServiceInternal extends ItemService {
    void init();

    ItemUpdateInfo updateItem(ItemUpdateRequest updateRequest, Item oldItem, List<String> sics) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException;

    void initTimedUpdates();

    void addTimedUpdate(ItemUpdateRequest updateRequest, Date validFrom) throws ItemException;

    /**
     * Two overloads give the same lookup from either a raw string or an ItemId.
     */
    ValidItemId getValidItemId(String itemId);

    ValidItemId getValidItemId(ItemId itemId);

    void clearItemCache();

    void removeItemFromCache(ItemId itemId);

    Item getItem(ItemId itemId) throws ItemNotExistException;

    List<Item> getItems(List<ItemId> itemIds) throws RemoteException;

    List<ItemSic> getAllItemSICs(ItemId itemId);

    /**
     * ItemPopulator calls this once per row, passing the id read from the first column, so each
     * populated item costs one SIC lookup.
     */
    List<String> getAllSICs(ItemId itemId);

    ItemUpdateInfo createNewItem(ItemUpdateRequest updateRequest, List<String> sics) throws ItemException, ItemSicException, ItemItemIdExistsAsSicException, ItemSicIdExistsAsItemException, ItemNameException;

    boolean itemExists(ItemId itemId);

    Item getItemForPreload(ItemId itemId);

    Collection<String> getTimedUpdatesForExecution(Date date);

    void deleteItemDelayed(String itemId, String validFrom);

    List<Map<ItemPropertyName, ItemPropertyValue>> getItemDelayed(Date date);

    List<ItemPropertyValue> getItemPropertyValues(ItemPropertyName propertyName);

    /**
     * Redeclares the ItemService method with the same signature.
     */
    @Override
    List<Item> getItems(int firstIndex, int maxResults);
}
