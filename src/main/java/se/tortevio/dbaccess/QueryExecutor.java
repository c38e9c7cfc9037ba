/*
 * Runs SQL through connections borrowed from the DBConnectionManager singleton, in one of two
 * modes. In the non-transaction mode, each operation borrows a connection and the finally blocks
 * hand it back through close(). In the transaction mode, one connection with autocommit off is
 * kept across calls, and only statements and result sets are closed after each call. executeQuery
 * and the total-hits queries leave their statement and result set open for the caller, who must
 * close them through one of the close methods. When connection tracking is on, the result sets
 * returned to callers are wrapped in a TraceableResultSet.
 */
package se.tortevio.dbaccess;

import java.beans.ConstructorProperties;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QueryExecutor implements AutoCloseable {
    private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager
            .getLogger(QueryExecutor.class);

    /**
     * In non-transaction mode this holds the connection borrowed for the current call;
     * closeConnection returns it to the manager and sets it to null.
     */
    private java.sql.Connection connection;

    /**
     * Only the most recent statement and result set are held, and each new query overwrites them.
     */
    private java.sql.Statement statement;

    private java.sql.ResultSet resultSet;

    /**
     * Decides whether operations keep the connection (true) or borrow and free one per call
     * (false); close() resets it to false.
     */
    private boolean isTransaction;

    /**
     * Read once from the manager at construction time.
     */
    private final boolean connectionTracking;

    /**
     * Non-transaction mode: no connection is taken until an operation runs.
     */
    public QueryExecutor() {
        this.isTransaction = false;
        this.connectionTracking = DBConnectionManager.getSingleton()
                .isConnectionTracking();
    }

    /**
     * With true, a connection is borrowed at once and autocommit is turned off; the caller then
     * has to call commit_transaction or rollback, and afterwards close, to give the connection
     * back.
     */
    public QueryExecutor(boolean transaction) throws java.sql.SQLException {
        this.isTransaction = transaction;
        if (this.isTransaction) {
            this.connection = getCon();
            this.connection.setAutoCommit(false);
        }
        this.connectionTracking = DBConnectionManager.getSingleton()
                .isConnectionTracking();
    }

    /**
     * A non-null caller-supplied connection is treated as a transaction connection, so single
     * operations never free it, but close() does hand it to freeConnection. Its autocommit setting
     * is left as it is.
     */
    public QueryExecutor(java.sql.Connection connection) {
        if (connection == null) {
            this.isTransaction = false;
        } else {
            this.connection = connection;
            this.isTransaction = true;
        }
        this.connectionTracking = DBConnectionManager.getSingleton()
                .isConnectionTracking();
    }

    public void executeBatch(java.util.List<String> queryList)
            throws java.sql.SQLException {
        executeBatch(queryList, false);
    }

    /**
     * isWithoutDB only matters outside a transaction; in that case the connection comes from
     * getConnectionwithoutDB instead of the usual pool call. All queries go into one statement and
     * are sent as a single batch.
     */
    public void executeBatch(java.util.List<String> queryList,
            boolean isWithoutDB) throws java.sql.SQLException {
        try {
            if (!this.isTransaction) {
                if (isWithoutDB)
                    this.connection = DBConnectionManager.getSingleton()
                            .getConnectionwithoutDB();
                else
                    this.connection = getCon();
            }
            this.statement = this.connection.createStatement();
            for (String sql : queryList)
                this.statement.addBatch(sql);
            this.statement.executeBatch();
        } finally {
            // Outside a transaction everything, including the connection, is released even when
            // the batch fails; inside one only the statement is closed.
            if (!this.isTransaction) {
                close();
            } else if (this.statement != null) {
                this.statement.close();
                this.statement = null;
            }
        }
    }

    /**
     * Nothing is closed here: the statement, the result set and, outside a transaction, the
     * borrowed connection stay open until the caller closes them.
     */
    public java.sql.ResultSet executeQuery(String query)
            throws java.sql.SQLException {
        if (!this.isTransaction)
            this.connection = getCon();
        this.statement = this.connection.createStatement();
        this.resultSet = this.statement.executeQuery(query);
        if (this.connectionTracking)
            this.resultSet = new TraceableResultSet(this.resultSet);
        return this.resultSet;
    }

    /**
     * clazz is only a sample whose runtime class picks the reader. For example, "" gives a String
     * list built with getString(1), and Integer.valueOf(0) gives an Integer list built with
     * getInt(1), where SQL NULL becomes 0. Any other type fails before a connection is taken, and
     * a null clazz throws a NullPointerException.
     */
    public <T> List<T> execute1ArgQuery(String query, T clazz)
            throws SQLException {
        if (!clazz.getClass().equals("".getClass())
                && !clazz.getClass().equals(Integer.class))
            throw new IllegalArgumentException(
                    "Only String and Integer arguments supported");
        try {
            if (!this.isTransaction)
                this.connection = getCon();
            this.statement = this.connection.createStatement();
            this.resultSet = this.statement.executeQuery(query);
            List<T> result = new ArrayList<>();
            while (this.resultSet.next()) {
                T obj = null;
                if (clazz.getClass().equals("".getClass())) {
                    obj = (T) this.resultSet.getString(1);
                } else {
                    obj = (T) Integer.valueOf(this.resultSet.getInt(1));
                }
                result.add(obj);
            }
            return result;
        } finally {
            // Outside a transaction the connection goes back as well; inside one only the result
            // set and statement are closed, so the transaction can go on.
            if (!this.isTransaction) {
                close();
            } else {
                closeResultSet();
                closeStatement();
            }
        }
    }

    /**
     * The populator is called once per row, with the cursor on that row, and each value it
     * returns, null included, is appended in row order.
     */
    public <T> List<T> typedListQuery(String query, T clazz,
            Populator<T> populator) throws SQLException {
        if (populator == null)
            throw new IllegalArgumentException("Populator must be supplied!");
        try {
            if (!this.isTransaction)
                this.connection = getCon();
            this.statement = this.connection.createStatement();
            this.resultSet = this.statement.executeQuery(query);
            List<T> result = new ArrayList<>();
            while (this.resultSet.next()) {
                T obj = populator.populate(this.resultSet);
                result.add(obj);
            }
            return result;
        } finally {
            if (!this.isTransaction) {
                close();
            } else {
                closeResultSet();
                closeStatement();
            }
        }
    }

    /**
     * Returns the row only when there is exactly one. For example, zero rows or three rows both
     * give null, with a debug log line as the only sign of which case occurred.
     */
    public <T> T typedOneQuery(String query, T clazz, Populator<T> populator)
            throws SQLException {
        List<T> result = typedListQuery(query, clazz, populator);
        if (result.size() == 1)
            return result.get(0);
        log.debug("D80036 : Search for " + query
                + " gave not a 1 result: " + result.size());

        return null;
    }

    /**
     * The total comes from SELECT FOUND_ROWS(), which MySQL evaluates for the previous query on
     * the same connection, so it runs on this.connection directly after the main query. Only the
     * count statement is closed here; the main statement and result set stay open for the caller.
     */
    public QueryExecutor.ResultSetWithTotalNoOfHits executeQueryWithTotalNumberOfHits(
            String query) throws java.sql.SQLException {
        if (!this.isTransaction)
            this.connection = getCon();
        Statement stmt2 = null;
        ResultSet rs = null;
        try {
            this.statement = this.connection.createStatement();
            this.resultSet = this.statement.executeQuery(query);
            stmt2 = this.connection.createStatement();
            rs = stmt2.executeQuery("SELECT FOUND_ROWS()");
            if (rs.next()) {
                if (this.connectionTracking)
                    this.resultSet = new TraceableResultSet(this.resultSet);
                return new QueryExecutor.ResultSetWithTotalNoOfHits(
                        rs.getInt(1), this.resultSet);
            }
        } finally {
            if (rs != null)
                rs.close();
            if (stmt2 != null)
                stmt2.close();
        }
        // Reached only when the count query returns no row: the caller gets 0 and a null result
        // set, while the main result set is still held in this.resultSet.
        return new QueryExecutor.ResultSetWithTotalNoOfHits(0, null);
    }

    public QueryExecutor.ResultSetWithTotalNoOfHits executeQueryWithTotalNumberOfHits(
            String query, Object... vars) throws java.sql.SQLException {
        if (!this.isTransaction)
            this.connection = getCon();
        Statement stmt2 = null;
        ResultSet rs = null;
        try {
            this.statement = this.connection.prepareStatement(query);
            // Values are bound by position starting at 1, and the setter is chosen by runtime
            // type. For example, vars (5, "x") becomes setInt(1, 5) and setString(2, "x"). A
            // java.util.Date is bound as a java.sql.Date, a null goes through setString, and any
            // other non-String type fails its String cast.
            for (int i = 0; i < vars.length; i++) {
                Object o = vars[i];
                if (o instanceof Integer) {
                    ((PreparedStatement) this.statement).setInt(i + 1,
                            ((Integer) o).intValue());
                } else if (o instanceof Long) {
                    ((PreparedStatement) this.statement).setLong(i + 1,
                            ((Long) o).longValue());
                } else if (o instanceof Boolean) {
                    ((PreparedStatement) this.statement).setBoolean(i + 1,
                            ((Boolean) o).booleanValue());
                } else if (o instanceof Date) {
                    ((PreparedStatement) this.statement).setDate(i + 1,
                            new java.sql.Date(((Date) o).getTime()));
                } else {
                    ((PreparedStatement) this.statement).setString(i + 1,
                            (String) o);
                }
            }
            this.resultSet = ((PreparedStatement) this.statement)
                    .executeQuery();
            stmt2 = this.connection.createStatement();
            rs = stmt2.executeQuery("SELECT FOUND_ROWS()");
            if (rs.next()) {
                if (this.connectionTracking)
                    this.resultSet = new TraceableResultSet(this.resultSet);
                return new QueryExecutor.ResultSetWithTotalNoOfHits(
                        rs.getInt(1), this.resultSet);
            }
        } finally {
            if (rs != null)
                rs.close();
            if (stmt2 != null)
                stmt2.close();
        }
        return new QueryExecutor.ResultSetWithTotalNoOfHits(0, null);
    }

    /**
     * The column type is checked from metadata before any row is read, and only the first column
     * of the first row is returned.
     */
    public int executeIntQuery(String query) throws NoDataFoundFoundException,
            java.sql.SQLException {
        try {
            this.resultSet = executeQuery(query);
            int columnType = this.resultSet.getMetaData().getColumnType(1);
            // only BIGINT (-5) or INTEGER (4) columns are accepted
            if (columnType != -5 && columnType != 4) {
                log.error("E16742 : Internal error, no count query: " + query);

                throw new IllegalArgumentException(
                        "Internal error, no count query: " + query);
            }
            // An empty result raises NoDataFoundFoundException instead of returning a default
            // number.
            if (!this.resultSet.next()) {
                log.debug("D16743 : no rows in resultset: " + query);

                throw new NoDataFoundFoundException(
                        "no rows in resultset: " + query);
            }
            return this.resultSet.getInt(1);
        } finally {
            if (!this.isTransaction)
                close();
            else {
                closeResultSet();
                closeStatement();
            }
        }
    }

    /**
     * "" means the query returned no rows, while a SQL NULL in the first row comes back as null
     * from getString.
     */
    public String executeStringQuery(String query) throws java.sql.SQLException {
        try {
            this.resultSet = executeQuery(query);
            if (!this.resultSet.next())
                return "";
            return this.resultSet.getString(1);
        } finally {
            if (!this.isTransaction)
                close();
            else {
                closeResultSet();
                closeStatement();
            }
        }
    }

    public List<String> executeStringListQuery(String query)
            throws java.sql.SQLException {
        return execute1ArgQuery(query, "");
    }

    /**
     * Inside a transaction the change is not committed here; it takes effect only through
     * commit_transaction.
     */
    public int executeUpdate(String query) throws java.sql.SQLException {
        int countUpdates = 0;
        try {
            if (!this.isTransaction)
                this.connection = getCon();
            this.statement = this.connection.createStatement();
            countUpdates = this.statement.executeUpdate(query);
        } finally {
            if (!this.isTransaction)
                close();
            else
                closeStatement();
        }
        return countUpdates;
    }

    /**
     * The value 1 passed to executeUpdate is JDBC's Statement.RETURN_GENERATED_KEYS. The method
     * either returns the first generated key as an int or throws, so the initial -1 is never
     * returned.
     */
    public int executeInsertAutoinc(String query)
            throws NoDataFoundFoundException, java.sql.SQLException {
        int id = -1;
        try {
            if (!this.isTransaction)
                this.connection = getCon();
            this.statement = this.connection.createStatement();
            this.statement.executeUpdate(query, 1);
            this.resultSet = this.statement.getGeneratedKeys();
            if ((this.resultSet != null) && (this.resultSet.next())) {
                id = this.resultSet.getInt(1);
            } else {
                throw new NoDataFoundFoundException(
                        "Could not retreive a generated batchId!");
            }
        } finally {
            if (!this.isTransaction)
                close();
            else {
                closeStatement();
                closeResultSet();
            }
        }
        return id;
    }

    /**
     * A failed commit is not logged here: a rollback is attempted and false is returned. The
     * connection stays held in either case, so close is still needed.
     */
    public boolean commit_transaction() {
        try {
            this.connection.commit();
            return true;
        } catch (java.sql.SQLException e) {
            rollback();
        }
        return false;
    }

    /**
     * Called first by close and closeButResultSet, so a closed executor falls back to borrowing a
     * connection per call.
     */
    private void setDefaultValues() {
        if (this.isTransaction)
            this.isTransaction = false;
    }

    private java.sql.Connection getCon() throws java.sql.SQLException {
        return DBConnectionManager.getSingleton().getConnection();
    }

    public boolean isTransaction() {
        return this.isTransaction;
    }

    /**
     * Outside a transaction there is nothing to undo, and the method reports success.
     */
    public boolean rollback() {
        if (this.isTransaction)
            try {
                this.connection.rollback();
            } catch (java.sql.SQLException e) {
                log.error("E16718 : Error on rollback of transaction"
                        + e.getMessage(), e);

                return false;
            }
        return true;
    }

    /**
     * Rollback has to run before close, because close clears isTransaction and rollback would then
     * do nothing. The error line is logged on every call, even when the rollback succeeds.
     */
    public void closeWithRollBack() {
        try {
            rollback();
            log.error("E16756 : rolling back something went wrong");
        } catch (Exception e) {
            log.error("E16757 : something went wrong in cleaning the transaction.",
                    e);
        }
        try {
            close();
        } catch (Exception e) {
            log.error("E16758 : something went wrong in closing the connection.",
                    e);
        }
    }

    /**
     * Each close step catches and logs its own SQLException, so a failure at one step does not
     * stop the later ones.
     */
    @Override
    public void close() {
        setDefaultValues();
        closeResultSet();
        closeStatement();
        closeConnection();
    }

    /**
     * Gives back the statement and connection but leaves the result set for the caller to close.
     */
    public void closeButResultSet() {
        setDefaultValues();
        closeStatement();
        closeConnection();
    }

    /**
     * Keeps the connection and transaction state, so further queries can run in the same
     * transaction.
     */
    public void closeResultSetAndStatement() {
        closeResultSet();
        closeStatement();
    }

    private void closeResultSet() {
        if (this.resultSet != null)
            try {
                if (!this.resultSet.isClosed()) {
                    this.resultSet.close();
                }
                // The reference is cleared only when closing works; if it fails, the error is
                // logged and the reference is kept.
                this.resultSet = null;
            } catch (java.sql.SQLException e) {
                log.error("E16749 : Error closing resultset " + e.getMessage(),
                        e);
            }
    }

    private void closeStatement() {
        if (this.statement != null)
            try {
                this.statement.close();
                this.statement = null;
            } catch (java.sql.SQLException e) {
                log.error(
                        "E16714 : Error closing statement " + e.getMessage(), e);
            }
    }

    private void closeConnection() {
        if (this.connection != null) {
            try {
                // Turning autocommit back on during an open transaction makes JDBC commit it, so
                // work that was neither committed nor rolled back is committed when the connection
                // is closed.
                if (!this.connection.getAutoCommit())
                    this.connection.setAutoCommit(true);
                if (this.isTransaction) {
                    this.isTransaction = false;
                }
                DBConnectionManager.getSingleton()
                        .freeConnection(connection);
            } catch (java.sql.SQLException e) {
                log.error("E16741 : Error closing connection "
                        + e.getMessage(), e);
            }
            // The reference is dropped even when freeing the connection failed.
            this.connection = null;
        }
    }

    /**
     * getString is used to detect SQL NULL because getInt reports NULL as 0. For example, NULL
     * gives null and a stored 0 gives 0.
     */
    public static Integer getNullInteger(ResultSet rs, String colName)
            throws java.sql.SQLException {
        String tmp = rs.getString(colName);
        if (tmp == null)
            return null;
        return Integer.valueOf(rs.getInt(colName));
    }

    /**
     * Lists base tables of the pricer schema using MySQL's SHOW FULL TABLES. An SQL failure is
     * logged, and whatever names were collected up to that point, possibly none, are returned.
     */
    public List<String> getDatabaseTables() {
        List<String> result = new ArrayList<>();
        try {
            this.resultSet = executeQuery("SHOW FULL TABLES FROM `pricer` WHERE table_type = 'BASE TABLE';");
            while (this.resultSet.next()) {
                result.add(this.resultSet.getString(1));
            }
        } catch (SQLException e) {
            log.error("E80092 : ailed to retreive table names! "
                    + e.getMessage(), e);
        } finally {
            if (!this.isTransaction)
                close();
            else {
                closeResultSet();
                closeStatement();
            }
        }
        return result;
    }

    /**
     * Reads metadata from the result set left open by the last query, so it has to run after
     * something like executeQuery and before any close; column indexes start at 1.
     */
    public List<String> getColumnNames() throws SQLException {
        int columnCount = this.resultSet.getMetaData().getColumnCount();
        List<String> columnNames = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; i++) {
            columnNames.add(this.resultSet.getMetaData().getColumnName(i));
        }
        return columnNames;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public interface ListPopulator<T> {
        public abstract List<T> populate(ResultSet rs, String... args);
    }

    /**
     * Maps the row under the cursor to one object; typedListQuery advances the cursor.
     */
    public interface Populator<T> {
        public abstract T populate(ResultSet rs);
    }

    /**
     * Pairs the total hit count with the still-open result set. It is an inner class, so each
     * instance belongs to a QueryExecutor.
     */
    public class ResultSetWithTotalNoOfHits {
        private final int totalHits;

        private final ResultSet rs;

        @ConstructorProperties({"totalHits", "rs"})
        public ResultSetWithTotalNoOfHits(int totalHits, ResultSet rs) {
            this.totalHits = totalHits;
            this.rs = rs;
        }

        public int getTotalHits() {
            return this.totalHits;
        }

        public ResultSet getRs() {
            return this.rs;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof ResultSetWithTotalNoOfHits))
                return false;
            ResultSetWithTotalNoOfHits other = (ResultSetWithTotalNoOfHits) o;
            // The canEqual check makes equality symmetric when subclasses refuse comparison.
            if (!other.canEqual(this))
                return false;
            if (getTotalHits() != other.getTotalHits())
                return false;
            Object this$rs = getRs();
            Object other$rs = other.getRs();
            if (this$rs == null ? other$rs != null
                    : !this$rs.equals(other$rs))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof ResultSetWithTotalNoOfHits;
        }

        @Override
        public int hashCode() {
            // For example, totalHits 3 with a null rs gives (1*59+3)*59+43 = 3701.
            int PRIME = 59;
            int result = 1;
            result = result * 59 + getTotalHits();
            Object $rs = getRs();
            return result * 59 + ($rs == null ? 43 : $rs.hashCode());
        }

        @Override
        public String toString() {
            return 
                    "QueryExecutor.ResultSetWithTotalNoOfHits(totalHits="
                            + getTotalHits() + ", rs=" + getRs() + ")";
        }
    }
}
