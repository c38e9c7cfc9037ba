/*
 * Runs the database queries behind ESL subsets. The subset supplies the SELECT, FROM and WHERE
 * fragments, and each method joins them into one SQL string that it runs through a QueryExecutor
 * opened and closed within the call. One query counts the matching ESLs. The other reads their
 * barcodes, optionally paged, and turns each one into a validated barcode object.
 */
package se.tortevio.pricerlabel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.QueryExecutor;

@Repository("ESLSubsetServiceDBManager")
public class ESLSubsetServiceDBManagerImpl implements ESLSubsetServiceDBManager {
    
    private static final Logger log = LogManager.getLogger(ESLSubsetServiceDBManagerImpl.class);

    @Override
    public int getNof(ESLSubset subset, boolean includeIRKey) throws SQLException {
        // The try-with-resources block closes the executor even when the query throws.
        try (QueryExecutor executor = new QueryExecutor()) {
            String sql =
                    "SELECT " + subset.getSelectNof() +
                            " FROM " + subset.getFrom() +
                            " WHERE " + subset.getWhere(includeIRKey, false);
            // getWhere gets false here but true in getSubset; what that flag changes is up to the
            // subset.
            return executor.executeIntQuery(sql);
        }
    }

    @Override
    public List<ValidESLBarcode> getSubset(Limit limit, ESLSubset subset, boolean includeIRKey) throws SQLException {
        try (QueryExecutor executor = new QueryExecutor()) {
            String sql =
                    "SELECT " + subset.getSelect() +
                            " FROM " + subset.getFrom() +
                            " WHERE " + subset.getWhere(includeIRKey, true);
            List<ValidESLBarcode> esls;
            if (limit != null) {
                // This uses the offset,count form of LIMIT. With first element 20 and 10 elements,
                // the clause is LIMIT 20,10, which returns rows 21 to 30.
                sql += " LIMIT " + limit.getFirstElement() + "," + limit.getNumberOfElements();
                // The list is presized to the page size, because no more rows than that can come
                // back.
                esls = new ArrayList<>(limit.getNumberOfElements());
            } else {
                esls = new ArrayList<>();
            }

            ResultSet result = executor.executeQuery(sql);
            while (result.next()) {
                // Only the first column is read, so the subset's select fragment must put the
                // barcode first.
                String code = result.getString(1);
                try {
                    esls.add(new ValidESLBarcode(code));
                } catch (InvalidBarcodeException ex) {
                    // Invalid barcodes are logged and skipped
                    log.error("E44019 : Internal error, invalid barcode found in db: " + code);
                }
            }
            // Because invalid barcodes are skipped, a page can hold fewer entries than the limit
            // requested.
            return esls;
        }
    }
}
