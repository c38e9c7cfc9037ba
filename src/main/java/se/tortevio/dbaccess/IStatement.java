/*
 * Plain-statement counterpart of IPreparedStatement, where every execute call carries its own SQL
 * text. close is narrowed to SQLException for try-with-resources. addBatch queues text that
 * executeBatch runs together.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IStatement extends AutoCloseable {

	boolean execute(String sql) throws SQLException;

	ResultSet executeQuery(String sql) throws SQLException;

	int executeUpdate(String sql) throws SQLException;

	void close() throws SQLException;

	void cancel() throws SQLException;

	void setCursorName(String name) throws SQLException;

	ResultSet getResultSet() throws SQLException;

	int getUpdateCount() throws SQLException;

	void setFetchSize(int rows) throws SQLException;

	int getFetchSize() throws SQLException;

	int getResultSetType() throws SQLException;

	void addBatch(String sql) throws SQLException;

	void clearBatch() throws SQLException;

	int[] executeBatch() throws SQLException;

	Connection getConnection() throws SQLException;

	/**
	 * The concurrency accessors declare no SQLException, although getResultSetType does.
	 */
	int getResultSetConcurrency();

	void setResultSetConcurrency(int resultSetConcurrency);
}
