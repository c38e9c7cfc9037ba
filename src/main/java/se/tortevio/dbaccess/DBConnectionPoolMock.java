/*
 * Subclass of DBConnectionPool whose getConnection and getCon return null and whose freeConnection
 * and deRegisterJDBCDriver do nothing.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBConnectionPoolMock extends DBConnectionPool {

	private static final Logger log = LogManager.getLogger(DBConnectionPoolMock.class);

	public synchronized Connection getCon() {

		return null;

	}

	public DBConnectionPoolMock() {

		// super() still runs the full pool setup, including the blocking database test, before
		// this logs.
		super();
		
		log.error("E16711 : Database call not mocked - Mock DBConnection pool initialized");
	}

	/**
	 * These arguments are ignored; settings still come from the singleton configuration through
	 * super().
	 */
	public DBConnectionPoolMock(String szUser, String szPassword, String szDriver, String szUrl, int maxConnections,
			String databaseEncoding, int connectionTimeOut) {

		super();

		log.error("E16710 : Database call not mocked - Mock DBConnection pool initialized");

	}

	@Override
	public synchronized void deRegisterJDBCDriver() {
		// do nothing
	}

	@Override
	public synchronized Connection getConnection() {

		return null;

	}

	@Override
	public synchronized void freeConnection(Connection con) {
		// do nothing
	}

}
