/*
 * Turns every row of a JDBC result set into a RemoteSearchInfo. Each row gives an ESL barcode from
 * PLBARCODE, a state from PLSTATE, a property map of every other column as strings, and one value
 * for each name passed in extraColumns. The column list is built from the metadata once, before
 * the rows are walked. A SQLException stops the loop, is logged, and leaves the search infos built
 * so far as the result.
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

import se.tortevio.Remote.RemoteSearchInfo;
import se.tortevio.dbaccess.QueryExecutor;

class RemoteSearchInfoListPopulator implements QueryExecutor.ListPopulator<RemoteSearchInfo> {
    private static final Logger log = LogManager.getLogger(RemoteSearchInfoListPopulator.class);

    public RemoteSearchInfoListPopulator() {

    }

    /**
     * Method for populate RemoteSearchInfo model class
     *
     * @param  rs result set to read from
     * @param  extraColumns additional columns stored as values on each search info
     * @return list of model class
     */
    @Override
    public List<RemoteSearchInfo> populate(ResultSet rs, String... extraColumns) {
        List<RemoteSearchInfo> items = new ArrayList<RemoteSearchInfo>();

        try {
            List<String> itemColumnNames = getItemColumnNames(rs);
            while (rs.next()) {
                RemoteSearchInfo searchInfo = new RemoteSearchInfo();
                // Both PLBARCODE and PLSTATE must exist in the result set. A missing one throws
                // SQLException on the first row, which yields an empty list.
                searchInfo.setEslBarcode(rs.getString("PLBARCODE"));
                searchInfo.setPlState(rs.getString("PLSTATE"));

                Map<String, String> itemProperties = new HashMap<String, String>();
                // Only PLBARCODE is left out, so PLSTATE appears both as the state and as an item
                // property.
                for (String itemColumnName : itemColumnNames) {
                    itemProperties.put(itemColumnName, rs.getString(itemColumnName));
                }
                searchInfo.setItemProperties(itemProperties);

                // Each extra column is looked up by name. One that is absent from the result set
                // throws and ends population at this row.
                for (String extraColumn : extraColumns) {
                    searchInfo.setValue(extraColumn, rs.getString(extraColumn));
                }

                items.add(searchInfo);
            }
        } catch (SQLException e) {
            log.error("E52178 : Failed to populate Item : " + e.getMessage(), e);
        }
        return items;
    }

    private List<String> getItemColumnNames(ResultSet resultSet) throws SQLException {
        int columnCount = resultSet.getMetaData().getColumnCount();
        List<String> columnNames = new ArrayList<String>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            String columnName = resultSet.getMetaData().getColumnName(i);
            // The check is exact and case-sensitive. For example, a column reported as plbarcode
            // would be kept as a property.
            if (!columnName.equals("PLBARCODE")) // PLBARCODE is not an attribute
                columnNames.add(resultSet.getMetaData().getColumnName(i));
        }
        return columnNames;
    }

}
