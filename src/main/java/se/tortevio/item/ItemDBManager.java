/*
 * Reads item, price label and delayed item data from the database over JDBC and returns it as
 * strings, counts, maps or RemoteItem lists. Connections come from two sources: the injected
 * IDBFactory, whose connections go back through freeConnection, and the DBConnectionManager
 * singleton, released either through its freeConnection or by try-with-resources. Each public
 * method opens its own connection and statements and releases them before returning, so no JDBC
 * state is shared between calls. Column names taken from result set metadata are resolved to item
 * properties through the property service, which turns delayed item rows into property-keyed maps.
 * Most SQL failures are logged and give an empty, zero, null, partial or default result, while the
 * two item lookups that declare ItemNotExistException throw it instead.
 */
package se.tortevio.item;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.PLRoamInfoEntity;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Class is the database manager for item.
 * 
 */

@Service("ItemDBManager")
public class ItemDBManager {

    private static final Logger log = LogManager.getLogger(ItemDBManager.class);
    /**
     * Fallback length returned by getItemIdLength when reading the ITEMID column size from
     * metadata fails with an SQLException.
     */
    private static final int MAX_ITEM_LENGTH = 20;

    /**
     * Source of IConnection and IStatement objects for the count, metadata, delayed item and
     * future update queries; every connection taken from it is handed back with freeConnection in
     * a finally block.
     */
    IDBFactory dbFactory;

    /**
     * Resolves a database column name to its ItemProperty definition; the delayed item readers use
     * it to decide which columns become item properties.
     */
    private final ItemPropertyServiceInternal itemPropertyService;
    /**
     * Looked up by label barcode in getPLInfo to add roaming data to the label map.
     */
    private final PLRoamInfoRepository roamInfoRepo;

    /**
     * This constructor uses spring autowire to inject all service argument parameters into instance.
     * 
     * @param itemPropertyService
     * @param roamInfoRepo
     * @param dbFactory
     */
    @Autowired
    protected ItemDBManager(ItemPropertyServiceInternal itemPropertyService, PLRoamInfoRepository roamInfoRepo, IDBFactory dbFactory) {
        this.itemPropertyService = itemPropertyService;
        this.roamInfoRepo = roamInfoRepo;
        this.dbFactory = dbFactory;
    }

    /**
     * Returns the instance of this singleton object.
     * 
     * @return {@link ItemDBManager}
     */
    public static ItemDBManager getSingleton() {
        // Returns the bean registered in the Spring application context rather than creating an
        // instance, so static callers share the same injected dependencies as the
        // container-managed bean.
        return PricerApplicationContextHolder.getBean(ItemDBManager.class);
    }

    /**
     * Builds the value from java.sql.Date and Time, which print as yyyy-mm-dd and hh:mm:ss, so the
     * result is "yyyy-mm-dd hh:mm:ss". A NULL column gives null.
     */
    private String getFormattedTime(ResultSet oRecordSet, int index) throws SQLException {
        Date date = oRecordSet.getDate(index);
        // The time is read from the same column as the date; when the date part is NULL the time
        // is ignored and null is returned.
        Time time = oRecordSet.getTime(index);
        return date == null ? null : date + " " + time;
    }

    /**
     * Method to get the number of items in the database.
     * 
     * @return nrOfItems
     */

    public int getItemsCount() {
        IConnection oConnection = null;
        ResultSet oRecordSet = null;
        IStatement oStmtCountItem = null;
        int iRowCount = 0;

        try {
            oConnection = dbFactory.createConnection();
            oStmtCountItem = dbFactory.createStatement(oConnection);

            // The whole statement is upper-cased, so the table is referenced as ITEM, the same
            // spelling the other queries use.
            oRecordSet = oStmtCountItem.executeQuery("Select count(*) from item".toUpperCase());

            // loop through all result set holding items from database
            while (oRecordSet.next()) {
                iRowCount = oRecordSet.getInt(1);
                log.debug("D18080 : ItemDBManager, getItemsCount: " + iRowCount);
            }
        } catch (SQLException e) {
            log.error("E18081 : Error in getting item count " + e.getMessage(), e);

        } finally {
            try {
                if (oRecordSet != null) {
                    oRecordSet.close();
                }

                if (oStmtCountItem != null) {
                    oStmtCountItem.close();
                }
            } catch (SQLException e) {
                log.error("E18160 : Error while closing result set in getItemsCount method of ItemDBManager " + e.getMessage());
            }
            // Freed outside the inner try, so the connection is returned even when closing the
            // result set or statement throws.
            dbFactory.freeConnection(oConnection);
        }
        return iRowCount;
    }

    /**
     * Method to get the length of item barcode as defined in the database
     * 
     * @return nItemIdLength
     */

    public int getItemIdLength() {
        int nItemIdLength = 0;
        IConnection oConnection = null;
        ResultSet oRS = null;
        try {
            oConnection = dbFactory.createConnection();
            // Get the meta data for the item table from the database.
            DatabaseMetaData oDataBaseMetaData = oConnection.getMetaData();
            // Get the information regarding the length and the name of columns from
            // database. This is stored in the oRS ResultSet.
            oRS = oDataBaseMetaData.getColumns(null, null, "ITEM", "ITEMID");
            // If no matching column exists there is no current row, so the following getInt fails
            // with an SQLException and the caller receives the fallback of 20.
            oRS.next();
            // Get the length of the item from the column size.
            nItemIdLength = oRS.getInt("COLUMN_SIZE");
        } catch (SQLException sEx) {
            log.error("E18100 : Exception in getItemIdLength method " + sEx.getMessage(), sEx);
            // Returning from the catch still runs the finally block, so the result set and
            // connection are released before the fallback value is returned.
            return MAX_ITEM_LENGTH;
        } finally {
            try {
                if (oRS != null) {
                    oRS.close();
                }
            } catch (SQLException e) {
                log.error("E18163 : Error while closing result set in getItemIdLength method of ItemDBManager " + e.getMessage());
            }
            dbFactory.freeConnection(oConnection);
        }

        return nItemIdLength;
    }

    /**
     * Method for getting the item that corresponds to the PL.
     * 
     * @param plBarcode The barcode for the price label
     * @return Item The item id, null if no item is linked to the label.
     */
    public String getItemIdLinkedToBarcode(String plBarcode) {
        // Follows the link table from label to item: ECLINK.LINPLIDREF matches the label's PLID
        // and ECLINK.LINITEMIDREF matches the item id.
        String getItemId = "SELECT ITEMID FROM ITEM A, PRICERLABEL B, ECLINK C WHERE A.ITEMID = C.LINITEMIDREF AND C.LINPLIDREF = B.PLID AND B.PLBARCODE = ?";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String itemID = null;

        try {
            con = DBConnectionManager.getSingleton().getConnection();
            stmt = con.prepareStatement(getItemId);
            stmt.setString(1, plBarcode);
            rs = stmt.executeQuery();

            // Only the first row is read; with no ORDER BY, which item is returned is not fixed
            // when a label links to several items, and null remains when there is no link.
            if (rs != null && rs.next()) {
                itemID = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("E45044 : SQL error in getItemIdLinkedToBarcode. \n" + getItemId + "\n" + plBarcode, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E45045 : Failed to close sql resources in getItemIdLinkedToBarcode.", e);
            }
            DBConnectionManager.getSingleton().freeConnection(con);
        }

        return itemID;
    }

    /**
     * Method for getting information about a PL.
     * 
     * @param plBarcode The barcode for the price label
     * @param item The item that is linked to PL (can be null), which should be added to hashmap.
     * @return Map The information about the price label represented as a key -> value map.
     */
    @Transactional(readOnly = true)
    public Map<String, String> getPLInfo(String plBarcode, Item item) {

        // A missing item is only logged; the method goes on and returns the label data without
        // item properties.
        if (item == null) {
            log.error("E18237 : Failed to fetch any item for barcode=" + plBarcode);
        }

        // Later puts overwrite earlier ones: label columns first, then current label properties,
        // then roaming data, then item properties. An item property named like a label column
        // therefore replaces that column's value.
        Map<String, String> hmPLInfo = new HashMap<String, String>();
        String getPLInfo = "SELECT * FROM PRICERLABEL WHERE PLBARCODE = ?";
        String getPLProperties = "SELECT * FROM PRICERLABEL_PROPERTIES A INNER JOIN PRICERLABEL B "
                + "WHERE A.BARCODE = B.PLBARCODE AND B.PLBARCODE = ? AND A.CURRENT = 1";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = DBConnectionManager.getSingleton().getConnection();
            stmt = con.prepareStatement(getPLInfo);
            stmt.setString(1, plBarcode);
            rs = stmt.executeQuery();

            if (rs != null && rs.next()) {
                // Every PRICERLABEL column of the first matching row is stored under its metadata
                // column name, with its value read as a string.
                int columncount = rs.getMetaData().getColumnCount();

                for (int nLoopi = 0; nLoopi < columncount; nLoopi++) {
                    String szTmpColumnName = rs.getMetaData().getColumnName(nLoopi + 1);
                    hmPLInfo.put(szTmpColumnName, rs.getString(nLoopi + 1));
                }
            }

            // Closing the statement also closes its result set
            stmt.close();
            // The same variable is reused for the second query after the first statement was
            // closed; the finally block only closes this last statement.
            stmt = con.prepareStatement(getPLProperties);
            stmt.setString(1, plBarcode);
            rs = stmt.executeQuery();

            if (rs != null) {
                while (rs.next()) {
                    // Key and value are read by position, columns 3 and 4 of the joined row, so
                    // this depends on the column order of PRICERLABEL_PROPERTIES. Only rows with
                    // CURRENT = 1 are included.
                    hmPLInfo.put(rs.getString(3), rs.getString(4));
                }
            }

            // Looks up roaming info by barcode; when nothing is found this is null and no roaming
            // keys are added.
            PLRoamInfoEntity plRoamInfo = roamInfoRepo.findOne(plBarcode);

            if (plRoamInfo != null) {
                // Overwrites the PLBARCODE value taken from the label row with the barcode held by
                // the roaming entity.
                hmPLInfo.put("PLBARCODE", plRoamInfo.getPlBarcode().getBarcode());
                hmPLInfo.put("ROAMLEVEL", Integer.toString(plRoamInfo.getRoamLevel()));
                hmPLInfo.put("ROAMSWEEP", Integer.toString(plRoamInfo.getRoamSweep()));
                hmPLInfo.put("TIMEENTEREDINROAMING", plRoamInfo.getTimeEnterdRoaming().toString());
            }

            if (item != null) {
                for (ItemPropertyValue ip : item.getItemProperties().values()) {
                    hmPLInfo.put(ip.getName().getName(), ip.getValue());
                }
            }

        } catch (SQLException e) {
            // An SQL error part way through returns the map with whatever was added before the
            // failure.
            log.error("E18238 : SQL error in getPLInfo. \n" + getPLInfo + "\n" + plBarcode, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E18239 : Failed to close sql resources in getPLInfo.", e);
            }
            DBConnectionManager.getSingleton().freeConnection(con);
        }

        return hmPLInfo;
    }

    /**
     * Method that maps the received search criterias to field in item table, then search for correct value in these fields.
     * 
     * @param itemPropertyArray Contain search criterias
     * @param value The provide extra information for search criteria
     * @return the result of item records from search.
     */
    public List<String> supplementaryItemSearch(String[] itemPropertyArray, String value) {
        // Criteria are tried in array order and the first non-empty result wins. For example, with
        // {"itemid", "name"}, the name column is searched only if the itemid search found nothing.
        // If every search is empty, the last empty list is returned; an empty array gives this
        // initial list.
        List<String> searchingRecords = new ArrayList<String>();
        for (String itemProperty : itemPropertyArray) {
            searchingRecords = getSearchResult(itemProperty, value);
            if (!searchingRecords.isEmpty()) {
                break;
            }
        }
        return searchingRecords;
    }

    private List<String> getSearchResult(String searchCriteria, String searchValue) {
        String sqlQuery;
        String[] variables;
        List<String> searchingRecords = new LinkedList<String>();

        // The itemid criterion matches either the item's own id or any of its SIC codes. The LEFT
        // JOIN keeps items that have no SIC rows, GROUP BY returns each item once even when
        // several SIC rows match, and the newest pfi_update_time comes first.
        if (searchCriteria.equalsIgnoreCase("itemid")) {
            sqlQuery = "SELECT i.ITEMID FROM item AS i LEFT JOIN item_sic AS isic ON i.ITEMID=isic.ITEMID WHERE i.ITEMID=? OR isic.SIC=? GROUP BY i.ITEMID ORDER BY pfi_update_time DESC";
            variables = new String[] { searchValue, searchValue };
        } else {
            // Any other criterion is written into the SQL text as a column name, so it must start
            // with a letter or underscore followed only by letters, digits or underscores;
            // anything else is logged and gives an empty list.
            if (searchCriteria == null || !searchCriteria.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                log.error("E18251 : Error in searching, invalid search criteria: " + searchCriteria);
                return searchingRecords;
            }
            sqlQuery = "SELECT ITEMID FROM ITEM  WHERE " + searchCriteria + "=? ORDER BY pfi_update_time DESC";
            variables = new String[] { searchValue };
        }

        try (Connection con = DBConnectionManager.getSingleton().getConnection();
                PreparedStatement statement = con.prepareStatement(sqlQuery);) {

            // variables holds one or two values, matching the number of placeholders in the chosen
            // query.
            statement.setString(1, variables[0]);
            if (variables.length == 2) {
                statement.setString(2, variables[1]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    searchingRecords.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            log.error("E18251 : Error in searching sql: " + sqlQuery, e);
        }

        return searchingRecords;
    }

    /**
     * Returns one map per ITEM_DELAYED row whose VALID_FROM is at or before endDate. Each map goes
     * from item property to value, and only non-NULL columns that are defined as item properties
     * are included.
     */
    public List<Map<ItemPropertyName, ItemPropertyValue>> getItemDelayed(Date endDate) {
        IConnection oConnection = null;
        ResultSet oRecordSet = null;
        IStatement oStatement = null;
        List<Map<ItemPropertyName, ItemPropertyValue>> arrayList = new ArrayList<Map<ItemPropertyName, ItemPropertyValue>>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            oConnection = dbFactory.createConnection();
            oStatement = dbFactory.createStatement(oConnection, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The cutoff is written as a "yyyy-MM-dd HH:mm:ss" literal inside the query text and
            // compared with VALID_FROM by the database.
            String endTime = dateFormat.format(endDate);

            String szQuery = "SELECT * FROM ITEM_DELAYED WHERE  VALID_FROM <= '" + endTime + "'";

            oRecordSet = oStatement.executeQuery(szQuery);
            // Loop through all result set holding items from database
            while (oRecordSet.next()) {
                Map<ItemPropertyName, ItemPropertyValue> map = new HashMap<ItemPropertyName, ItemPropertyValue>();
                int nNumOfCols = oRecordSet.getMetaData().getColumnCount();
                for (int nLoop = 0; nLoop < nNumOfCols; nLoop++) {

                    // NULL columns are skipped, so their properties are absent from the row's map
                    // rather than mapped to null.
                    if (oRecordSet.getObject(nLoop + 1) != null) {
                        String name = oRecordSet.getMetaData().getColumnName(nLoop + 1);
                        ItemProperty property = itemPropertyService.getProperty(name);
                        // A column with no item property definition is logged, and continue moves
                        // on to the next column of the same row.
                        if (property == null) {
                            log.error("L65077 : Internal error. Column in item db table not defined as item property, col " + name);
                            continue;
                        }
                        ItemPropertyId itemPropId = property.getId();
                        // VALID_FROM and PFI_UPDATE_TIME are read as timestamps and rewritten in
                        // the same "yyyy-MM-dd HH:mm:ss" pattern, which drops fractional seconds.
                        if (itemPropId.getName().equals(SystemDefinedItemProperty.VALID_FROM.getName())) {
                            Timestamp date = oRecordSet.getTimestamp(nLoop + 1);
                            map.put(itemPropId, new ItemPropertyValue(itemPropId, sdf.format(date)));
                        } else if (itemPropId.getName().equals(SystemDefinedItemProperty.PFI_UPDATE_TIME.getName())) {
                            Timestamp date = oRecordSet.getTimestamp(nLoop + 1);
                            if (date == null) {
                                date = new Timestamp(System.currentTimeMillis());
                            }
                            map.put(itemPropId, new ItemPropertyValue(itemPropId, sdf.format(date)));
                        } else {
                            map.put(itemPropId, new ItemPropertyValue(itemPropId, oRecordSet.getString(nLoop + 1)));
                        }
                    }
                }
                // Each row adds a map, even when none of its columns produced an entry.
                arrayList.add(map);
            }

        } catch (SQLException eX) {
            log.error("E18187 : Error in Query to Database in getting item Delayed " + eX.getMessage(), eX);
        } finally {
            try {
                if (oRecordSet != null) {
                    oRecordSet.close();
                }

                if (oStatement != null) {
                    oStatement.close();
                }
            } catch (SQLException eX) {
                log.debug("D18188 : Error in closing statement   ", eX);
                log.error("E18189 : Error in closing statement  " + eX.getMessage());
            }
            dbFactory.freeConnection(oConnection);
        }
        return arrayList;
    }

    public void deleteItemDelayed(String itemid, String validFrom) {
        // Only the first part is upper-cased, which gives "DELETE FROM ITEM_DELAYED WHERE
        // VALID_FROM=? and ITEMID=?". Both values are bound as strings, so a VALID_FROM string in
        // the format returned by getItemDelayed(Date) can be passed back here.
        String sql = "delete from item_delayed where ".toUpperCase() + " VALID_FROM=? and ITEMID=?";
        try (Connection con = DBConnectionManager.getSingleton().getConnection();
                PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setString(1, validFrom);
            statement.setString(2, itemid);
            statement.executeUpdate();
        } catch (SQLException e) {
            // A failed delete is only logged; the caller is not told whether any row was removed.
            log.error("E18190 : Error in Query to Database in Deleting item from item Delayed: " + e.getMessage(), e);
        }
    }

    /**
     * Method for getting the delayed versions of an item from the database. Each ITEM_DELAYED row of the item is returned as a
     * RemoteItem holding the item's properties overridden by the values of that row.
     * 
     * @param item The item which will be searched in database
     * 
     * @return List of RemoteItem, one per delayed row.
     * @throws ItemNotExistException
     */
    public List<RemoteItem> getItemDelayed(Item item) throws ItemNotExistException {
        IConnection oConnection = null;
        ResultSet oRecordSet = null;
        IPreparedStatement oPreStmtGetItem = null;
        List<RemoteItem> arrayList = new ArrayList<RemoteItem>();

        ItemId itemId = item.getItemId();

        try {

            // The item's properties are copied once, before the loop. Every known column of each
            // row is then put into this copy, NULLs included, so each row overwrites the values
            // left by the previous row while properties with no ITEM_DELAYED column keep the
            // item's value.
            Map<ItemPropertyName, ItemPropertyValue> itemProperties = new HashMap<ItemPropertyName, ItemPropertyValue>(item.getItemProperties());
            oConnection = dbFactory.createConnection();

            // The upper-cased text becomes "SELECT * FROM ITEM_DELAYED WHERE  ITEMID =? order by
            // Valid_from ASC", so the delayed versions come back earliest first.
            oPreStmtGetItem = dbFactory.createPreparedStatement(
                    "Select * from ITEM_DELAYED where  ".toUpperCase() + "ITEMID" + " =? order by Valid_from ASC", oConnection);
            oPreStmtGetItem.setString(1, itemId.getItemId());
            oRecordSet = oPreStmtGetItem.executeQuery();
            // Loop through the rows and put the column values into itemProperties
            while (oRecordSet.next()) {

                int nNumOfCols = oRecordSet.getMetaData().getColumnCount();
                for (int nLoopi = 0; nLoopi < nNumOfCols; nLoopi++) {

                    String colName = oRecordSet.getMetaData().getColumnName(nLoopi + 1);

                    ItemProperty property = itemPropertyService.getProperty(colName);

                    if (property == null) {
                        log.error("L65077 : Internal error. Column in item db table not defined as item property, col " + colName);
                    } else {
                        ItemPropertyId id = property.getId();
                        // The two time columns are rebuilt as "date time" strings through
                        // getFormattedTime, and a NULL column gives a null value.
                        if (colName.equalsIgnoreCase("PFI_UPDATE_TIME") || colName.equalsIgnoreCase("VALID_FROM")) {
                            String formattedTime = getFormattedTime(oRecordSet, nLoopi + 1);

                            itemProperties.put(id, new ItemPropertyValue(id, formattedTime));
                        } else {
                            itemProperties.put(id, new ItemPropertyValue(id, oRecordSet.getString(nLoopi + 1)));
                        }
                    }
                }

                RemoteItem oRemoteItem = new RemoteItem();

                Map<String, String> props = new HashMap<String, String>();
                for (ItemPropertyValue ip : itemProperties.values()) {
                    // The RemoteItem receives a string-keyed copy of the properties taken at this
                    // row, so later rows do not change maps already added to the list.
                    props.put(ip.getName().getName(), ip.getValue());
                }
                oRemoteItem.setItemProperties(props);
                // The name is taken from the item passed in, not from the delayed row.
                oRemoteItem.setItemName(item.getItemPropertyString(SystemDefinedItemProperty.ITEM_NAME));

                arrayList.add(oRemoteItem);
            }
        } catch (SQLException e) {

            log.error("E18195 : Item not found" + e.getMessage());
            // Any SQL error is rethrown as ItemNotExistException carrying the driver's message;
            // the finally block still releases the statement and connection.
            throw new ItemNotExistException(e.getMessage(), itemId);

        } finally {
            try {
                if (oRecordSet != null) {
                    oRecordSet.close();
                }

                if (oPreStmtGetItem != null) {
                    oPreStmtGetItem.close();
                }
            } catch (SQLException e) {
                log.error("E18175 : Exception in closing oPreStmtGetItem " + e.getMessage(), e);
            }
            dbFactory.freeConnection(oConnection);
        }
        return arrayList;
    }

    /**
     * Counts the labels linked to the item under the given ECMODEL_ID; an item with no links gives
     * 0 rather than an exception.
     */
    public int getNumberOfLinkedLabels(ItemId itemId, ConfigId modelId) throws ItemNotExistException {
        String sql = "Select count(PLBARCODE) as CountOfPL from PRICERLABEL,ECLINK where ECLINK.LINITEMIDREF= ?"
                + " AND ECLINK.LINPLIDREF=PRICERLABEL.PLID AND ECLINK.ECMODEL_ID = ?";
        try (Connection con = DBConnectionManager.getSingleton().getConnection();
                PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setString(1, itemId.getItemId());
            statement.setObject(2, modelId.getId());
            try (ResultSet rs = statement.executeQuery()) {
                // A count query returns one row, and 0 is only a fallback if no row came back.
                return rs.next() ? rs.getInt(1) : 0;
            }

        } catch (SQLException e) {
            log.error("E90042 : Item not found" + e.getMessage());
            throw new ItemNotExistException(e.getMessage(), itemId);
        }
    }

    public String getNextFutureUpdateTime(ValidItemId itemId) {

        String nextFutureUpdateTime = null;

        IConnection conn = null;
        IPreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = dbFactory.createConnection();
            String sql = "SELECT VALID_FROM FROM ITEM_DELAYED WHERE ITEMID = ? AND VALID_FROM >= ? ORDER BY VALID_FROM";
            pstmt = dbFactory.createPreparedStatement(sql, conn);
            // Binds the master id of the item, not its full item id.
            pstmt.setString(1, itemId.getMasterId());
            // The lower bound is the current moment passed as a SQL DATE value; because rows are
            // sorted ascending, the first row is the earliest qualifying VALID_FROM.
            java.sql.Date sqlToday = new java.sql.Date(System.currentTimeMillis());
            pstmt.setDate(2, sqlToday);
            rs = pstmt.executeQuery();
            boolean flag = rs.next();
            if (flag) {
                // Returned in the database's string form for the column; it stays null when no
                // delayed row qualifies.
                nextFutureUpdateTime = rs.getString("VALID_FROM");
            }
        } catch (SQLException e) {
            log.error("E18199 : SQL error when trying to read item preload data (non-existing data is not an error and is handled normally): " + e.getMessage(),
                    e);
            // An error also returns null, so callers cannot tell a failed read from an item with
            // no future update by the return value.
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("E18248 : Failed to close jdbc resources", e);
            }

            dbFactory.freeConnection(conn);
        }
        return nextFutureUpdateTime;
    }

}
