/*
 * Contract that PricerConnection implements. Callers hold the wrapper, can swap the connection
 * inside it, and use the metadata and transaction methods on whatever connection it currently
 * holds.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Wrapper of a pooled JDBC connection. The alive flag is raised when the wrapped connection has
 * been replaced after a link failure, so statements built on the old one are prepared again.
 */
public interface IConnection {

	/**
	 * In PricerConnection this is null after freeConnection until setConnection supplies another
	 * connection.
	 */
	Connection getConnection();

	void setConnection(Connection connection);

	boolean isAlive();

	void setAlive(boolean alive);

	/**
	 * Returns the wrapped connection to the pool; false when there was none.
	 */
	boolean freeConnection();

	DatabaseMetaData getMetaData() throws SQLException;

	void setAutoCommit(boolean autoCommit) throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;
}
