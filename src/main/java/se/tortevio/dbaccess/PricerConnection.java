/*
 * Mutable IConnection holding one JDBC connection and an alive flag. freeConnection hands the
 * connection back to DBConnectionManager's singleton and clears the field, so a second call
 * returns false. The delegating methods then throw NullPointerException until setConnection
 * supplies a new connection.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class PricerConnection implements IConnection {

	private Connection connection;
	/**
	 * Starts false. Only setAlive changes it, and setConnection leaves it alone.
	 */
	private boolean alive = false;

	public PricerConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	@Override
	public boolean freeConnection() {
		if (connection == null) {
			return false;
		}
		DBConnectionManager.getSingleton().freeConnection(connection);
		// Clearing the field stops the same connection from being handed back twice.
		connection = null;
		return true;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	@Override
	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public void rollback() throws SQLException {
		connection.rollback();
	}
}
