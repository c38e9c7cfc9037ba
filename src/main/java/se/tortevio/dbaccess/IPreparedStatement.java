/*
 * One interface for a subset of the JDBC PreparedStatement and Statement operations, with
 * parameter indexes starting at 1 as in JDBC. Extending AutoCloseable lets it sit in
 * try-with-resources. It also exposes plain setters for result set type and concurrency, which
 * JDBC statements do not have.
 */
package se.tortevio.dbaccess;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public interface IPreparedStatement extends AutoCloseable {

	boolean execute() throws SQLException;

	ResultSet executeQuery() throws SQLException;

	int executeUpdate() throws SQLException;

	ResultSet getGeneratedKeys() throws SQLException;

	void setByte(int parameterIndex, byte x) throws SQLException;

	void setShort(int parameterIndex, short x) throws SQLException;

	void setInt(int parameterIndex, int x) throws SQLException;

	void setLong(int parameterIndex, long x) throws SQLException;

	void setFloat(int parameterIndex, float x) throws SQLException;

	void setString(int parameterIndex, String x) throws SQLException;

	void setDate(int parameterIndex, Date x) throws SQLException;

	void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException;

	void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException;

	void setTimestamp(int parameterIndex, Timestamp x) throws SQLException;

	void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException;

	void setBoolean(int parameterIndex, boolean b) throws SQLException;

	void setNull(int parameterIndex, int sqlType) throws SQLException;

	/**
	 * typeName is the SQL type name that JDBC uses for user-defined and REF parameters.
	 */
	void setNull(int paramIndex, int sqlType, String typeName) throws SQLException;

	/**
	 * Takes a ByteArrayInputStream with an int length rather than any InputStream.
	 */
	void setBinaryStream(int parameterIndex, ByteArrayInputStream bais, int length) throws SQLException;

	void setBytes(int parameterIndex, byte[] byteArray) throws SQLException;

	void setObject(int parameterIndex, Object object) throws SQLException;

	/**
	 * Queues the current parameter values. executeBatch later sends the whole batch and returns
	 * one update count per queued command.
	 */
	void addBatch() throws SQLException;

	ResultSetMetaData getMetaData() throws SQLException;

	/**
	 * These overloads run their own SQL text, unlike the no-argument execute methods, which run
	 * the prepared statement.
	 */
	boolean execute(String sql) throws SQLException;

	ResultSet executeQuery(String sql) throws SQLException;

	int executeUpdate(String sql) throws SQLException;

	/**
	 * Narrows AutoCloseable.close to throw only SQLException.
	 */
	void close() throws SQLException;

	void cancel() throws SQLException;

	void setCursorName(String name) throws SQLException;

	ResultSet getResultSet() throws SQLException;

	int getUpdateCount() throws SQLException;

	int getFetchSize() throws SQLException;

	void addBatch(String sql) throws SQLException;

	void clearBatch() throws SQLException;

	int[] executeBatch() throws SQLException;

	Connection getConnection() throws SQLException;

	/**
	 * These four accessors declare no SQLException, unlike the JDBC getters they mirror.
	 */
	int getResultSetConcurrency();

	void setResultSetConcurrency(int resultSetConcurrency);

	int getResultSetType();

	void setResultSetType(int resultSetType);
}
