package se.tortevio.statistics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.statistics.data.StatisticsData;

/**
 * Collects and returns statistics related to item changes.
 *
 *
 */
public class StatisticsItemTracker {
    // The logger used for the class
    private static final Logger log = LogManager.getLogger(StatisticsItemTracker.class);

    // Max size of statistics data
    private static final int MAX_DATA_SIZE = 5 * 1024 * 1024;

    /**
     * The ItemService used to access data for the items
     */
    private ItemServiceInternal itemService;

    /**
     * The persistance manager for product labels
     */
    private PLDBManager pldbManager;

    /**
     * Mapper used to read and write the delta statistics file
     */
    private ObjectMapper objectMapper;

    /**
     * The file that are used to store unsent statistics data
     */
    private File deltaStatisticsFile;

    /**
     * The item statistics that haven't been uploaded
     */
    private List<StatisticsData.ItemStatistics> deltaStatistics;

    /**
     * The size of the unsent statistics
     */
    private int deltaStatisticsSize;

    /**
     * Item statistics collected for items that have not yet been synced
     */
    private List<StatisticsData.ItemStatistics> completeStatistics;

    /**
     * The size of the complete statistics
     */
    private int completeStatisticsSize;


    public StatisticsItemTracker(ItemServiceInternal itemService, PLDBManager pldbManager) {
        this.itemService = itemService;
        this.pldbManager = pldbManager;

        objectMapper = new ObjectMapper();
        deltaStatisticsFile = new File(R3ServerFileUtil.R3Folder.STATISTICS.getFolder(), "itemSync.dat");
        deltaStatistics = new ArrayList<>();
        deltaStatisticsSize = 0;
        completeStatistics = new ArrayList<>();
        completeStatisticsSize = 0;

        loadDeltaStatistics();
    }


    /**
     * Finds items that are not marked as synced, putting linked items first, then items needing sync, then the most
     * recently updated ones
     *
     * @param limit
     *     The maximum number of items that should be retrieved (to keep memory usage down)
     * @return A list of the items
     */
    private List<ItemId> getItemsOfInterest(int limit, IDBFactory dbFactory) {
        // SYNC_COMPLETE items are excluded, and only linked or SYNC_NEEDED items are kept.
        // Ordering puts linked items first because the true comparison sorts as 1. Then
        // SYNC_NEEDED (ordinal 1) comes before NOT_SYNCED (0), then the newest update time. The
        // ordinals are written into the SQL, and `&&` and "LIMIT 0, n" are MySQL syntax. DISTINCT
        // stops an item with several links from appearing more than once.
        String itemsOfInterestSQL = "SELECT DISTINCT ITEM.ITEMID " +
          "FROM ITEM " +
          "LEFT OUTER JOIN ECLINK ON ECLINK.LINITEMIDREF = ITEM.ITEMID " +
          "WHERE " +
          "(ITEM.PRICER_INTERNAL_ITEM_SYNC_STATE != " + ItemSyncState.SYNC_COMPLETE.ordinal() + ") " +
          "&& (     " +
          "(ECLINK.LINITEMIDREF = ITEM.ITEMID)     " +
          "OR     (ITEM.PRICER_INTERNAL_ITEM_SYNC_STATE = " + ItemSyncState.SYNC_NEEDED.ordinal() + ") " +
          ") " +
          "ORDER BY ECLINK.LINITEMIDREF = ITEM.ITEMID DESC, " +
          "ITEM.PRICER_INTERNAL_ITEM_SYNC_STATE DESC, " +
          "ITEM.PFI_UPDATE_TIME DESC " +
          "LIMIT 0, " + limit;
        List<ItemId> itemsOfInterest = new ArrayList<>();

        IConnection con = null;
        IStatement stmt = null;
        try {
            con = dbFactory.createConnection();
            stmt = dbFactory.createStatement(con);

            ResultSet rs = stmt.executeQuery(itemsOfInterestSQL);

            // Collect the ids of the found items
            while (rs.next()) {
                itemsOfInterest.add(new ItemId(rs.getString("ITEMID")));
            }

        } catch (SQLException e) {
            // On a query error the ids read so far are returned, possibly none, and no exception
            // reaches the caller.
            log.error("E70237 : Error occurred while retrieving items of interest" + e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E70238 : Exception occurred in closing stmt statement" + e.getMessage(), e);
            }

            // The connection is handed back on every path, including after a failed query.
            dbFactory.freeConnection(con);
        }
        return itemsOfInterest;
    }

    /**
     * Collects statistics on all items that has not yet been synced, uses memory resources up to the defined limit when collecting statistics
     */
    public void collectCompleteStatistics(IDBFactory dbFactory) {
        // MAX_DATA_SIZE is 5 * 1024 * 1024 = 5,242,880 characters of property names plus values,
        // not bytes. Once delta and complete together reach it, nothing more is collected.
        if (deltaStatisticsSize + completeStatisticsSize >= MAX_DATA_SIZE) {
            return;
        }

        // At most 15000 ids are loaded per call, so items beyond that are picked up by later
        // calls.
        List<ItemId> itemsOfInterest = getItemsOfInterest(15000, dbFactory);
        for (ItemId itemId : itemsOfInterest) {
            try {
                // A null old item makes every property count as new, so the result goes to
                // completeStatistics. A false return means the size limit was hit, which ends the
                // loop. Items that no longer exist are skipped.
                if (!trackItemChanges(null, itemService.getItem(itemId))) {
                    break;
                }
            } catch (ItemNotExistException e) {
                continue;
            }
        }
    }

    /**
     * Returns the item statistics data collected so far
     *
     * @return A List of ItemStatistics objects containing the statistics data
     */
    public List<StatisticsData.ItemStatistics> getStatistics() {
        // The result is a new list with the delta entries first, then the complete ones. Changes
        // to it do not affect the tracker.
        return ListUtils.union(deltaStatistics, completeStatistics);
    }

    /**
     * Marks all the items in the complete statistics as synced
     */
    public void markCompleteStatisticsAsSynced() {
        // Each item is updated with its own executeUpdate. An SQLException stops the remaining
        // updates. completeStatistics is left as it is; call removeCompleteStatistics separately.
        try (Connection con = DBConnectionManager.getSingleton().getConnection();
             PreparedStatement statement = con.prepareStatement("UPDATE ITEM SET PRICER_INTERNAL_ITEM_SYNC_STATE = ? WHERE ITEMID = ?");) {

            for (StatisticsData.ItemStatistics item : completeStatistics) {
                statement.setInt(1, ItemSyncState.SYNC_COMPLETE.ordinal());
                statement.setString(2, item.getId());
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("E70239 : Exception occurred while executing sync state update batch: " + e);
        }
    }


    /**
     * Makes a comparison of the new and the old item and put all the item properties that have been changed in a map
     *
     * @param oldItem
     *     the old item
     * @param newItem
     *     the new item
     * @return false if the memory limit has been reached and no more statistics should be tracked, else true
     */

    public boolean trackItemChanges(Item oldItem, Item newItem) {
        // A null oldItem means the item is new, and each property counts against "no old value".
        boolean isNewItem = oldItem == null;
        Map<String, String> changes = new HashMap<>();
        int size = 0;

        for (ItemPropertyValue newItemProperty : newItem.getItemProperties().values()) {

            switch (newItemProperty.getName().getName()) {
                // These properties should not be added to the update string
                case "PRICER_INTERNAL_ITEM_SYNC_STATE":
                case "PFI_UPDATE_TIME":
                    continue;
            }

            ItemPropertyValue oldItemProperty = null;

            if (isNewItem) {
                // An item that is not in the database => simulate old values
            } else {
                oldItemProperty = oldItem.getItemProperty(newItemProperty.getName());
            }

            String oldValue = (oldItemProperty == null) ? null : oldItemProperty.getValue();
            String newValue = newItemProperty.getValue();

            // A change from null to a value, or from a value to null, counts as a change. Only
            // newItem's properties are walked, so a property that exists only on oldItem is never
            // recorded.
            if ((oldValue == null && newValue == null) || (oldValue != null && newValue != null && newValue.equals(oldValue))) {
                continue;
            }

            changes.put(newItemProperty.getName().getName(), newValue);

            // The size is the name length plus the value length. For example, "PRICE" = "12.50"
            // adds 5 + 5 = 10, and a null value adds only the name length.
            size += newItemProperty.getName().getName().length() + (newValue == null ? 0 : newValue.length());
        }

        // Only update item if there are any changes in it
        if (!changes.isEmpty()) {
            StatisticsData.ItemStatistics itemUpdateStatistics = new StatisticsData.ItemStatistics();
            // The item id always comes first, followed by every SIC of the item.
            List<String> itemIds = new ArrayList<>(Collections.singletonList(newItem.getItemId().getItemId()));

            for (ItemSic sic : itemService.getAllItemSICs(newItem.getItemId())) {
                itemIds.add(sic.getSic());
            }

            itemUpdateStatistics.setId(newItem.getItemId().getItemId());
            itemUpdateStatistics.setIds(itemIds);
            itemUpdateStatistics.setData(changes);
            itemUpdateStatistics.setDate(new Date().getTime());
            itemUpdateStatistics.setDelta(!isNewItem);
            itemUpdateStatistics.setLinked(pldbManager.isLinked(newItem.getItemId().getItemId()));

            // The sync state is updated before the limit check, so it changes even when this entry
            // is then dropped.
            if (!isNewItem) {
                updateSyncState(oldItem);
            }

            // The limit is checked before this entry is added, so the total can go over
            // MAX_DATA_SIZE by one item's size.
            if (deltaStatisticsSize + completeStatisticsSize >= MAX_DATA_SIZE) {
                return false;
            }

            if (isNewItem) {
                completeStatistics.add(itemUpdateStatistics);
                completeStatisticsSize += size;
            } else {
                deltaStatistics.add(itemUpdateStatistics);
                deltaStatisticsSize += size;
            }
        }

        return true;
    }

    /**
     * Set sync_state for changed item to sync-needed unless it is currently marked as sync-complete
     *
     * @param item
     *     the item to update the state for
     */
    private void updateSyncState(Item item) {
        // Items already marked SYNC_COMPLETE stay complete. Only other states are moved to
        // SYNC_NEEDED.
        String sql = "UPDATE ITEM SET PRICER_INTERNAL_ITEM_SYNC_STATE = " + ItemSyncState.SYNC_NEEDED.ordinal() + " WHERE ITEMID = ? AND PRICER_INTERNAL_ITEM_SYNC_STATE != " + ItemSyncState.SYNC_COMPLETE.ordinal();

        try (Connection connection = DBConnectionManager.getSingleton().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
        ) {
            statement.setString(1, item.getItemId().getItemId());
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error("E70231 : Exception occurred when updating sync state: " + e);
        }


    }


    /**
     * Removes all data from the complete statistics
     */
    public void removeCompleteStatistics() {
        completeStatistics.clear();
        completeStatisticsSize = 0;
    }

    /**
     * Removes all data from the unsent delta statistics together with its file
     */
    public void removeDeltaStatistics() {
        deltaStatistics.clear();
        // The boolean result of delete() is ignored. A file that cannot be deleted is read back by
        // the next loadDeltaStatistics.
        deltaStatisticsFile.delete();
        deltaStatisticsSize = 0;
    }

    /**
     * Saves the data in the deltaStatistics list to a file in the statistics folder
     */
    public void saveDeltaStatistics() {
        try {
            // The statistics folder is created if it is missing so writeValue has a place to write
            // the file.
            deltaStatisticsFile.getParentFile().mkdirs();
            objectMapper.writeValue(deltaStatisticsFile, deltaStatistics);
        } catch (IOException e) {
            log.warn("L70226 : Statistics failed to save data to file: " + e);
        }
    }

    /**
     * Loads the contents of a statistics file into the deltaStatistics list
     */
    private void loadDeltaStatistics() {
        deltaStatisticsSize = 0;
        try {
            deltaStatistics = objectMapper.readValue(deltaStatisticsFile, new TypeReference<List<StatisticsData.ItemStatistics>>() {
            });
            for (StatisticsData.ItemStatistics update : deltaStatistics) {
                for (Map.Entry<String, String> entry : update.getData().entrySet()) {
                    // This uses the same size formula as trackItemChanges, so the limit still
                    // applies after a restart. Each stored entry must have a non-null data map.
                    deltaStatisticsSize += entry.getKey().length() + (entry.getValue() == null ? 0 : entry.getValue().length());
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file starts the tracker with an empty list and a size of 0.
            deltaStatistics = new ArrayList<>();
        }
    }

    /**
     * The ordinals are stored in the ITEM table and written into the SQL. Reordering or inserting
     * constants changes the meaning of stored rows and the query ordering.
     */
    public enum ItemSyncState {
        NOT_SYNCED, SYNC_NEEDED, SYNC_COMPLETE
    }
}
