package se.tortevio.esl.item;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

/**
 * Builds one Item per result row. Each column name is looked up as an item property, and column 1
 * is taken as the item id.
 */
public class ItemPopulator implements QueryExecutor.Populator<Item> {
    private static final Logger log = LogManager.getLogger(se.tortevio.esl.item.ItemPopulator.class);
    private final ItemPropertyServiceInternal itemPropertyService;
    private final ItemServiceInternal itemService;

    /**
     * Description : Constructor to set the ItemPropertyServiceInternal and ItemServiceInternal
     *
     * @param itemPropertyService Item Property Service used to look up column properties
     * @param itemService         Item Service used to look up the sics of an item
     */
    public ItemPopulator(ItemPropertyServiceInternal itemPropertyService, ItemServiceInternal itemService) {
        this.itemPropertyService = itemPropertyService;
        this.itemService = itemService;
    }

    /**
     * Description : Method to populate resultSet to Item
     *
     * @param rs The rs parameter
     * @return item
     */
    @Override
    public Item populate(ResultSet rs) {
        try {
            // JDBC column indexes are 1-based, so the loop index is shifted by one on every column
            // access.
            int nNumOfCols = rs.getMetaData().getColumnCount();
            Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();
            for (int nLoopi = 0; nLoopi < nNumOfCols; nLoopi++) {
                String colName = rs.getMetaData().getColumnName(nLoopi + 1);
                ItemProperty ipi = itemPropertyService.getProperty(colName);
                // A column with no matching item property is logged and skipped. The item is still
                // built from the remaining columns.
                if (ipi == null) {
                    log.error("L52218 : Internal error. Column in item db table not defined as item property, col " + colName);
                } else {
                    ItemPropertyId id = ipi.getId();

                    String value;
                    // DATETIME columns are joined from the date part and time part as "yyyy-mm-dd
                    // hh:mm:ss". A SQL NULL there gives a null value.
                    if (id.getType().equals(ItemPropertyId.ItemPropertyType.DATETIME)) {
                        java.sql.Date date = rs.getDate(nLoopi + 1);
                        value = date == null ? null : date + " " + rs.getTime(nLoopi + 1);
                    } else {
                        value = rs.getString(nLoopi + 1);
                    }
                    properties.put(id, new ItemPropertyValue(id, value));
                }
            }
            // Relies on the first selected column holding the item id.
            ItemId itemId = new ItemId(rs.getString(1));
            return new Item(itemId, properties, itemService.getAllSICs(itemId));
        } catch (SQLException e) {
            log.error("L52219 : Failed to populate Item : " + e.getMessage(), e);
            // A SQL failure is logged and yields null instead of an Item, so callers must handle a
            // null result.
            return null;
        }
    }
}
