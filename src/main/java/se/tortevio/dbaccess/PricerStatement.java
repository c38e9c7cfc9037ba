/*
 * Wraps a JDBC Statement so that SQLExceptions thrown by execute, executeQuery or executeUpdate go
 * to a HandleStatementExceptions instance, whose return value then becomes the method's result.
 * The other operations pass straight through to the wrapped statement. Both constructors build
 * that handler from the same statement and connection. They also give the handler the
 * lost-connection retry count from the shared database configuration. Result-set concurrency is
 * tracked in a local field instead of being read from the statement.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PricerStatement implements IStatement {

    /**
     * The wrapped JDBC statement that every delegating method calls; close() sets it to null.
     */
    Statement stmt;
    IConnection connection;

    /**
     * Set only by the four-argument constructor or by the setter, so it stays 0 when the
     * two-argument constructor is used; getResultSetConcurrency reports this field and not the
     * wrapped statement's own setting.
     */
    int resultSetConcurrency;

    /**
     * Created in each constructor around the same statement and connection, so this wrapper and
     * its handler always refer to one statement.
     */
    HandleStatementExceptions handleStatementExceptions = null;

    public PricerStatement(Statement stmt, IConnection connection) {
        this.stmt = stmt;
        this.connection = connection;
        handleStatementExceptions = new HandleStatementExceptions(stmt,
                connection);

        // The retry count is read once, when the statement is built, so later configuration
        // changes do not reach statements that already exist.
        int maxConRetries = DBConfigController.getSingleton()
                .getDatabaseConfiguration().getDatabaseParameters()
                .getNumRetryConnLost();
        this.handleStatementExceptions.setNumRetryConnectionLost(maxConRetries);
    }

    public PricerStatement(Statement statement, IConnection conn,
            int resultSetType, int resultSetConcurrency) {

        stmt = statement;
        connection = conn;
        this.resultSetConcurrency = resultSetConcurrency;
        // This handler variant also receives the result-set type and concurrency the statement was
        // created with.
        handleStatementExceptions = new HandleStatementExceptions(stmt,
                connection, resultSetType, resultSetConcurrency);

        int maxConRetries = DBConfigController.getSingleton()
                .getDatabaseConfiguration().getDatabaseParameters()
                .getNumRetryConnLost();
        this.handleStatementExceptions.setNumRetryConnectionLost(maxConRetries);
    }

    @Override
    public boolean execute(String query) throws SQLException {
        boolean flag = false;

        try {

            if (this.connection != null && this.connection.isAlive()) {
                throw new ConnectionChangedException();
            }

            flag = stmt.execute(query);
        } catch (SQLException e) {

            // The handler gets both the exception and the SQL text; whatever it returns is
            // returned to the caller, and anything it throws propagates.
            flag = this.handleStatementExceptions
                    .handleExceptionInExecute(e, query);
        }
        return flag;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        ResultSet resultSet = null;

        try {
            if (this.connection != null && this.connection.isAlive()) {
                throw new ConnectionChangedException();
            }

            resultSet = stmt.executeQuery(sql);

        } catch (SQLException e) {
            // Same pattern as execute: the handler's return value replaces the result set the
            // statement would have produced.
            resultSet = this.handleStatementExceptions
                    .handleExceptionInExecuteQuery(e, sql);
        }

        return resultSet;

    }

    @Override
    public int executeUpdate(String sql) throws SQLException {

        int rowsAffected = 0;
        try {

            if (this.connection != null && this.connection.isAlive()) {
                throw new ConnectionChangedException();
            }
            rowsAffected = stmt.executeUpdate(sql);

        } catch (SQLException e) {
            // The handler's return value is reported as the number of affected rows.
            rowsAffected = this.handleStatementExceptions
                    .handleExceptionInExecuteUpdate(e, sql);
        }
        return rowsAffected;

    }

    @Override
    public void close() throws SQLException {

        // The statement is closed first; if that throws, both fields keep their values. Once they
        // are null, any later call on this wrapper fails with a NullPointerException.
        stmt.close();
        stmt = null;
        connection = null;
    }

    @Override
    public void cancel() throws SQLException {

        stmt.cancel();
    }

    @Override
    public void setCursorName(String name) throws SQLException {

        stmt.setCursorName(name);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {

        return stmt.getResultSet();
    }

    @Override
    public int getUpdateCount() throws SQLException {

        return stmt.getUpdateCount();
    }

    public void setFetchSize(int rows) throws SQLException {
        stmt.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return stmt.getFetchSize();
    }

    public int getResultSetType() throws SQLException {

        return stmt.getResultSetType();
    }

    @Override
    public void addBatch(String sql) throws SQLException {

        stmt.addBatch(sql);

    }

    @Override
    public void clearBatch() throws SQLException {

        stmt.clearBatch();

    }

    @Override
    public int[] executeBatch() throws SQLException {

        return stmt.executeBatch();

    }

    @Override
    public Connection getConnection() throws SQLException {
        return stmt.getConnection();
    }

    @Override
    public int getResultSetConcurrency() {

        // Returns the locally stored value, which setResultSetConcurrency can change without
        // touching the statement.
        return resultSetConcurrency;
    }

    @Override
    public void setResultSetConcurrency(int resultSetConcurrency) {
        this.resultSetConcurrency = resultSetConcurrency;

    }

}
