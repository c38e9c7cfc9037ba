/*
 * Declares reading and maintaining items: lookups by string id or ItemId, counts and pages of
 * items, deletion with a ResultCode, remote and delayed views, and the items linked to a label
 * barcode.
 */
package se.tortevio.esl.item;

import java.util.List;
import java.util.Map;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.esl.type.UnknownDeviceTypeException;

public interface ItemService {

	Item getItem(String itemId) throws IllegalArgumentException;

	Item getItemAcceptingNull(ItemId itemId);

	List<Object[]> getDelayedUpdatesGroupedByDate();

	ResultCode deleteItem(ItemId itemId, boolean isInteractive);

	List<String> supplementaryItemSearch(String value);

	RemoteItem getItemRemote(String itemId);

	List<RemoteItem> getItemDelayed(String itemID);

	Map<String, String> getPLInfo(String plBarcode);

	int getNumberOfLinkedItems();

	int getItemsCount();

	List<Item> getItems(int firstIndex, int maxResults);

	/**
	 * Both exceptions are checked, so callers must handle an unknown device type and an invalid
	 * barcode.
	 */
	List<RemoteItem> getLinkedItems(ESLBarcode barcode) throws UnknownDeviceTypeException, InvalidBarcodeException;
}
