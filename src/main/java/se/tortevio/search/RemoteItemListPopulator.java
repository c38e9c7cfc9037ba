/*
 * Turns every row of a JDBC result set into a RemoteItem. Column names are read once from the
 * metadata before the rows are walked. Every column of a row then becomes a string entry in that
 * item's property map, except PLBARCODE_COUNT, which is read as an int into the linked ESL count.
 */
package se.tortevio.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.dbaccess.QueryExecutor;

class RemoteItemListPopulator implements QueryExecutor.ListPopulator<RemoteItem> {
    private static final Logger log = LogManager.getLogger(RemoteItemListPopulator.class);

    public RemoteItemListPopulator() {

    }

    @Override
    public List<RemoteItem> populate(ResultSet rs, String... extraColumns) {
        List<RemoteItem> items = new ArrayList<RemoteItem>();
        try {
            List<String> columnNames = getColumnNames(rs);
            while (rs.next()) {
                RemoteItem item = new RemoteItem();

                // A new map for each row keeps items from sharing properties.
                Map<String, String> hmCurrentProperties = new HashMap<String, String>();

                for (String colname : columnNames) {

                    // The name match is exact and case-sensitive. Through JDBC getInt, a SQL NULL
                    // count becomes 0.
                    if (colname.equals("PLBARCODE_COUNT")) {
                        item.setLinkedEsls(rs.getInt(colname));
                    } else {
                        hmCurrentProperties.put(colname, rs.getString(colname));
                    }
                }

                item.setItemProperties(hmCurrentProperties);
                items.add(item);
            }
        } catch (SQLException e) {
            // After a failure the rows already built are still returned, so callers get a partial
            // list rather than an exception.
            log.error("E80107 : Failed to populate Item : " + e.getMessage(), e);
        }
        return items;
    }

    private List<String> getColumnNames(ResultSet resultSet) throws SQLException {
        // JDBC columns are numbered from 1 to columnCount inclusive.
        int columnCount = resultSet.getMetaData().getColumnCount();
        List<String> columnNames = new ArrayList<String>(columnCount);
        for (int i = 1; i <= columnCount; i++) {

            columnNames.add(resultSet.getMetaData().getColumnName(i));
        }
        return columnNames;
    }

}
