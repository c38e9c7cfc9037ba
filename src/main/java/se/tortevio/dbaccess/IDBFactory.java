/*
 * Creates statements bound to an IConnection, and creates and frees connections. The four-argument
 * overloads take JDBC result set type and concurrency constants. Table names come back as a list
 * of strings.
 */
package se.tortevio.dbaccess;

import java.sql.SQLException;
import java.util.List;

public interface IDBFactory {

	IPreparedStatement createPreparedStatement(String sql, IConnection conn) throws SQLException;

	IPreparedStatement createPreparedStatement(String sql, IConnection conn, int resultSetType, int resultSetConcurrency)
			throws SQLException;

	IStatement createStatement(IConnection conn) throws SQLException;

	IStatement createStatement(IConnection conn, int resultSetType, int resultSetConcurrency) throws SQLException;

	IConnection createConnection() throws SQLException;

	boolean freeConnection(IConnection conn);

	List<String> getAllPricerTableNames() throws SQLException;
}
