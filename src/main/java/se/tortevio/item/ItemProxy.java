package se.tortevio.item;

import java.sql.SQLException;
import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Item lookups and maintenance used by the ESL programs. ItemProxyImpl.getSingleton returns the
 * registered implementation.
 */
public interface ItemProxy {
	/**
	 * Column name of the item id in the item table. createItem reads each row's id by this name.
	 */
	public static final String SZ_ITEM_ID = "ITEMID";

	/**
	 * Invoked when ESL programs are initiated.
	 * It initiates the item related structures.
	 * @throws InitializationException when item properties cannot be initialized. 
	 */
	public void initialize() throws InitializationException;

	/**
	 * It initializes all future updates for items.
	 */
	public void initializeFutureUpdates();

	/**
	 * It checks if the given itemId exists in the system.
	 * @param itemId to be verified.
	 * @return true if the itemId exists. Only the itemIds of active
	 * 		items will be considered.
	 */
	public boolean isItemPresent( ItemId itemId );

	/**
	 * Returns the maximum length the item id is allowed to have.
	 * @return maximum length the item id is allowed to have.
	 */
	public int getItemIdLength();
	
	/**
	 * Delete item from database.
	 * @param szItemId The item id to delete
	 * @param bBackOffice true if called from back office (normal), else false (very unusual)
	 * @return return code
	 * @throws SQLException 
	 */
	public ResultCode deleteItem(ValidItemId szItemId, boolean bBackOffice) throws SQLException;

	/**
	 * Returns the next price change for the given item.
	 * @param szItemId Item id.
	 * @return a formatted String containing the next Price change
	 * @return Date.YYYY-MM-DD HH:MI:SS
	 */
	public String getNextFutureUpdateTime(ValidItemId szItemId);

	/**
	 * Get the ESLBarcode's visible and the invisible data.
	 * @param eslBarcode - the ESLBarcode to lookup
	 * @return The items to the barcode
	 */
	public List<ItemLink> getLinkedItemsIncludingInvisible(ValidESLBarcode eslBarcode);

}
