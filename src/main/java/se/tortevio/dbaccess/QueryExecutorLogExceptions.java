/*
 * Overrides the batch and update operations to catch SQLException and log it with an error code
 * instead of throwing. A failed executeUpdate returns 0, the same as an update that touched no
 * rows. The one-argument executeBatch calls the two-argument version, which dispatches to the
 * override here, so its failures are logged under E16754.
 */
package se.tortevio.dbaccess;

import java.sql.SQLException;
import java.util.List;

public class QueryExecutorLogExceptions extends QueryExecutor {
    private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager
            .getLogger(QueryExecutorLogExceptions.class);

    @Override
    public void executeBatch(List<String> queryList) {
        try {
            super.executeBatch(queryList);
        } catch (SQLException e) {
            log.error("E16753 : SQLError: " + e.getMessage(), e);
        }
    }

    @Override
    public void executeBatch(List<String> queryList, boolean isWithoutDB) {
        try {
            super.executeBatch(queryList, isWithoutDB);
        } catch (SQLException e) {
            log.error("E16754 : SQLError: " + e.getMessage(), e);
        }
    }

    @Override
    public int executeUpdate(String query) {
        try {
            return super.executeUpdate(query);
        } catch (SQLException e) {
            log.error("E16755 : SQLError: " + e.getMessage(), e);
        }
        return 0;
    }
}
