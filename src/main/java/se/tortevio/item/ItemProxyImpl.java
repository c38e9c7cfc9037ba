package se.tortevio.item;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

/**
 * Registered under the bean name "ItemProxy". getSingleton fetches it by type for callers outside
 * injection.
 */
@Service("ItemProxy")
public class ItemProxyImpl implements ItemProxy {
	private static final Logger log = LogManager.getLogger(ItemProxyImpl.class);

	private final ItemPropertyServiceInternal itemPropertyService;
	private final ESLConfigurationServiceInternal configService;
	private final ItemServiceInternal itemService;
	private final ItemDBManager itemDBManager;

	@Autowired
	public ItemProxyImpl(ItemPropertyServiceInternal itemPropertyService,
			ESLConfigurationServiceInternal configService,
			ItemServiceInternal itemService,
			ItemDBManager itemDBManager) {
		this.itemPropertyService = itemPropertyService;
		this.configService = configService;
		this.itemService = itemService;
		this.itemDBManager = itemDBManager;
	}

	/**
	 * Returns the ItemProxy singleton
	 * 
	 * @return the ItemProxy singleton
	 */
	public static ItemProxy getSingleton() {
		return PricerApplicationContextHolder.getBean( ItemProxy.class );
	}

	/**
	 * Invoked when ESL programs are initiated. It initiates the item related structures.
	 */
	@Override
	public void initialize() throws InitializationException {
		// Properties are read first. Building the statistics object then schedules the daily ESL
		// history task at once. The scan thread starts only if the statistic switch is on.
		itemPropertyService.readConfiguration();
		
		// Make sure that there is a history scheduled task thread running.
		PriceChangeStatisticsThread priceChangeStatisticsThread = new PriceChangeStatisticsThread();
		// Each call builds a new instance, so calling initialize again schedules another history
		// timer.
		priceChangeStatisticsThread.runPriceChangeStatisticsThread();
	}

	/**
	 * It initializes all future updates for items.
	 */
	@Override
	public void initializeFutureUpdates() {
		itemService.initTimedUpdates();
	}

	/**
	 * It checks if the given itemId exists in the system.
	 * 
	 * @param itemId to be verified.
	 * @return true if the itemId exists. Only the itemIds of active items will be considered.
	 */
	@Override
	public boolean isItemPresent(ItemId itemId) {
		return itemService.itemExists(itemId);
	}

	/**
	 * Returns the maximum length the item id is allowed to have.
	 * @return maximum length the item id is allowed to have.
	 */
	@Override
	public int getItemIdLength() {
		return itemDBManager.getItemIdLength();
	}

	/**
	 * The flag is forwarded unchanged. The interface describes it as true when called from the
	 * back office.
	 */
	@Override
	public ResultCode deleteItem(ValidItemId itemid, boolean isInteractive) throws SQLException {
		return itemService.deleteItem( itemid, isInteractive );
	}

	/**
	 * Returns the next price change for the given item.
	 * @param szItemId Item id.
	 * @return a formatted String containing the next Price change
	 * @return Date.YYYY-MM-DD HH:MI:SS
	 */
	@Override
	public String getNextFutureUpdateTime(ValidItemId szItemId) {
		return itemDBManager.getNextFutureUpdateTime( szItemId );
	}

	@Override
	public List<ItemLink> getLinkedItemsIncludingInvisible(ValidESLBarcode barcode) {
		// On an SQL error the failure is logged and the rows read so far are returned, possibly
		// none.
		List<ItemLink> result = new ArrayList<>();
		// Sort to show the first linked item first.
		String sql = "SELECT l.LINITEMIDREF, l.VISIBLE FROM `eclink` l WHERE l.`LINPLIDREF`=" + barcode.getPLId() + " ORDER BY LINK_ORDER";

		// The executor is closed on leaving the block, so all rows are read inside it.
		try ( QueryExecutor qe = new QueryExecutor(); ) {
			ResultSet rs = qe.executeQuery( sql );
			while(rs.next()) {
				// Each row keeps its VISIBLE flag, so invisible links are returned too, in
				// LINK_ORDER.
				ItemLink itemData = new ItemLink( new ValidItemId( rs.getString("LINITEMIDREF") ), barcode, rs.getBoolean( "VISIBLE"));
				result.add(itemData);
			}
		}
		catch (SQLException e) {
			log.error("E52303 : SQL Error: " + e.getMessage(), e);
		}
		
		return result;
	}

}
