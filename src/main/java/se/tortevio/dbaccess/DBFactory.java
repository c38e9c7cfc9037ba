/*
 * Spring service that builds the wrapped connection and statement objects used by data access
 * code. Connections come from the DBConnectionManager singleton and are wrapped in
 * PricerConnection. Statements are created on the raw connection behind an IConnection and are
 * wrapped together with that IConnection, plus the SQL and result-set options where given.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("IDBFactory")
public class DBFactory implements IDBFactory {

	private static final Logger log = LogManager.getLogger(DBFactory.class);

	private DBFactory() {

	}

	public IPreparedStatement createPreparedStatement(String sql, IConnection conn) throws SQLException {
		return new PricerPreparedStatement(conn.getConnection().prepareStatement(sql), conn, sql);
	}

	public IStatement createStatement(IConnection conn) throws SQLException {
		return new PricerStatement(conn.getConnection().createStatement(), conn);
	}

	public IStatement createStatement(IConnection conn, int resultSetType, int resultSetConcurrency) throws SQLException {

		return new PricerStatement(conn.getConnection().createStatement(resultSetType, resultSetConcurrency), conn, resultSetType,
				resultSetConcurrency);

	}

	public IPreparedStatement createPreparedStatement(String sql, IConnection conn, int resultSetType,
			int resultSetConcurrency) throws SQLException {

		IPreparedStatement pStmt = new PricerPreparedStatement(conn.getConnection().prepareStatement(sql, resultSetType,
				resultSetConcurrency), conn, sql, resultSetType, resultSetConcurrency);

		return pStmt;

	}

	/**
	 * Each call borrows a new connection from the manager, to be released through freeConnection.
	 */
	public IConnection createConnection() throws SQLException {
		
		DBConnectionManager manager = DBConnectionManager.getSingleton();
		
		Connection connection = manager.getConnection();

		return new PricerConnection(connection);

	}

	/**
	 * Null yields false; otherwise the result is whatever the connection's own freeConnection
	 * reports.
	 */
	public boolean freeConnection(IConnection conn) {
		if (conn == null) {
			return false;
		}
		return conn.freeConnection();

	}

	public List<String> getAllPricerTableNames() throws SQLException {
		ArrayList<String> tableList = new ArrayList<String>();
		Connection connection = null;
		ResultSet rs = null;

		try {
			connection = DBConnectionManager.getSingleton().getConnection();
			DatabaseMetaData dbMetaData = connection.getMetaData();
			String[] types = { "TABLE" };
			// Null catalog and schema with the % pattern list every table the connection's
			// metadata exposes; names are upper-cased, e.g. orders becomes ORDERS.
			rs = dbMetaData.getTables(null, null, "%", types);
			while (rs.next()) {
				tableList.add(rs.getString("TABLE_NAME").toUpperCase());
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException sqlex) {
				log.error("E16724 : Error while closing connection/result set in DBFactory getAllPricerTableNames ", sqlex);
			}
			// Runs even if reading metadata fails, returning the connection to the manager after
			// the result set is closed.
			DBConnectionManager.getSingleton().freeConnection(connection);
		}
		return tableList;
	}

}
