/*
 * Builds a connection pool from the singleton database settings and hands out JDBC connections
 * from it. The constructor builds the JDBC URL, registers the driver, sets up the pool and the
 * driver properties, and then blocks until a test query succeeds or the process exits.
 * getConnection borrows from the PoolingDataSource and may wrap the result in DBConnection.
 * freeConnection returns a connection by closing it. closePool and deRegisterJDBCDriver both
 * deregister the same driver instance, which is kept in oDriver.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.settings.DatabaseParameters;

/**
 * Class to manage a Pool of connections.
 * 
 */
public class DBConnectionPool {

	private static final Logger log = LogManager.getLogger(DBConnectionPool.class);

	private final int maxConnections;
	private final String password;
	private String url;
	private final String user;
	private Driver oDriver;
	private final String databaseEncoding;
	private boolean connectionTracking;

	/**
	 * Data source view over connectionPool: connections are borrowed through it, and closing one
	 * returns it to connectionPool.
	 */
	private final PoolingDataSource conPool;
	private final GenericObjectPool connectionPool;

	/**
	 * Creates an instance of DBConnectionPool.
	 */
	public DBConnectionPool() {

		this(false);

	}
	
	
	/**
	 * When isWithoutDB is true, the URL ends at host:port/ with no database name, so connections
	 * reach the server without selecting a database.
	 */
	public DBConnectionPool(boolean isWithoutDB) {

		DBConfigController dbConfigController = DBConfigController.getSingleton();

		DatabaseParameters databaseParameters = dbConfigController.getDatabaseConfiguration().getDatabaseParameters();

		user = databaseParameters.getUser();
		password = databaseParameters.getPassword();
		
		String driver = databaseParameters.getDriver();

		url = databaseParameters.getUrl();
		String dbAddress = databaseParameters.getDatabaseAddress();
		String database = databaseParameters.getDatabase();
		int port = databaseParameters.getPort();

		if (isWithoutDB) {

			url += dbAddress + ":" + port + "/";
			
		} else if ("pipe".equals(dbAddress)) {

			// An address of "pipe" switches to a named-pipe socket factory with no host or port,
			// and puts the database name after three slashes.
			url += "///" + database + "?" + "socketFactory=com.mysql.jdbc.NamedPipeSocketFactory&namedPipePath=\\\\.\\Pipe\\mysql.sock";

		} else {

			url += dbAddress + ":" + port + "/" + database;
		}

		maxConnections = databaseParameters.getMaxConnections();
		databaseEncoding = databaseParameters.getEncodingType();
		connectionTracking = databaseParameters.isConnectionTracking();

		log.debug("D16053 : DataBase Encoding is " + databaseEncoding);

		try {

			// Register the JDBC driver.
			oDriver = (Driver) (Class.forName(driver).newInstance());
			
			DriverManager.registerDriver(oDriver);
		} catch (Exception ex) {
			
			log.error("E16060 : Can't register JDBC driver" + ex.getMessage(), ex);
		}

		// Arguments in order: block up to 10 s when all maxConnections are in use, keep at most 20
		// idle, validate on borrow but not on return, run the evictor every 30 s over 3 idle
		// objects, evict after 50 s idle, and validate idle objects. The factory starts as null
		// until PoolableConnectionFactory installs itself.
		connectionPool = new GenericObjectPool(null, maxConnections, GenericObjectPool.WHEN_EXHAUSTED_BLOCK, 10000L, 20, true, false, 30000L, 3, 50000L, true);
		// FIFO order hands out the longest-idle connection first, cycling through the idle
		// connections instead of reusing the most recent one.
		connectionPool.setLifo(false);

		Properties props = new Properties();
		
		props.setProperty("user", user);
		props.setProperty("password", password);

		props.setProperty("prepStmtCacheSqlLimit", "50"); 
		props.setProperty("prepStmtCacheSize", "512");
		
		props.setProperty("useUnbufferedInput", "false"); 
		props.setProperty("useUnicode", "true");

		// These diagnostic driver options are added only if trace logging is on when the pool is
		// built; changing the log level later does not affect them.
		if (log.isTraceEnabled()) {

			props.setProperty("queryTimeoutKillsConnection", "true"); 
			props.setProperty("useUsageAdvisor", "true");
			props.setProperty("slowQueryThresholdMillis", "50");
			props.setProperty("explainSlowQueries", "true"); 
			props.setProperty("logSlowQueries", "true"); 
		}

		// A null or blank encoding leaves the driver's default encoding in place.
		if (databaseEncoding != null && !databaseEncoding.trim().equalsIgnoreCase("")) {

			props.setProperty("characterEncoding", databaseEncoding); 
		}

		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, props);

		// The constructor registers this factory with connectionPool, so the reference need not be
		// kept; without it the pool could not create connections.
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true, -1, null);

		conPool = new PoolingDataSource(connectionPool);

		// Test the connection, retrying for a while before giving up and exiting
		int maxRetries = 60;
		// With 60 retries and 16 s sleeps, the check makes up to 61 attempts over about 16 minutes
		// before the process exits.
		int sleepTimeMs = 16000;
		int numOfTests = 0;

		while (true) {
			
			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try {
				
				con = conPool.getConnection();
				stmt = con.createStatement();
				rs = stmt.executeQuery("SELECT NOW()");
				
				//connection OK, leave while loop
				return;
				
			} catch (SQLException e) {
				if (numOfTests == maxRetries) {
					log.error("E16058 : Exiting from PricerServer, could not connect to database!");
					System.exit(1);
				}
				
				log.warn("W37029 : Could not connect to database, will keep trying...");
				log.debug("L52246 : Could not connect to database.", e);
				
				numOfTests++;
				
				try {
					
					Thread.sleep(sleepTimeMs);
					
				} catch (InterruptedException e1) {
					
					log.warn("W37030 : Got a Interrupt during sleep! " + e1.getMessage());
				}
				
			} finally {
				
				// The finally block also runs after the successful return, so the test connection
				// is closed and goes back to the pool.
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						log.error("E16750 : Failed to close ResultSet: " + e.getMessage(), e);
					}
				}
				
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						log.error("E16751 : Failed to close Statement: " + e.getMessage(), e);
					}
				}

				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {
						log.error("E16752 : Failed to close Connection: " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Return the connection to Pool
	 *
	 * @param con the connection to Pool
	 */

	public void freeConnection(Connection con) {

		// Closing a pooled connection returns it to the pool; null is ignored and close failures
		// are only logged.
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				log.error("E16744 : Unable to return connection to pool.");
			}
		}

	}

	/**
	 * Return a connection by removing it from Pool. that call will block if there isn't idles connections,
	 * until timeout occures or got the connection
	 *
	 * @return     Connection a valid connection
	 * @exception  SQLException thrown if there is no idles connections till timeout 
	 * or there is a problem getting the connection
	 */

	public Connection getConnection() throws SQLException {
				
		try {
			Connection con = conPool.getConnection();
			log.trace("T16748 : dbpool getConnection: NumActive: {}, NumIdle: {}", connectionPool::getNumActive, connectionPool::getNumIdle);
			
			boolean connTrack = connectionTracking;
			
			// Integer percentage of maxActive in use, e.g. with 10 max, 9 active gives 90 and
			// forces wrapping even when tracking is off, while 8 active gives exactly 80 and does
			// not.
			if((connectionPool.getNumActive() * 100) / connectionPool.getMaxActive() >80) {
				connTrack = true;
			}
			
			if(!connTrack) {
				return con;
			}
			
			return new DBConnection(con);
				
		} catch (SQLException e) {
			
			log.error("E16745 : Unable to get connection from pool: " + e.getMessage(), e);
			throw e;
		}


	}

	/**
	 * Close the connection Pool, and all connections that pooled
	 * by calling close method of all of connections in Pool
	 */

	public synchronized void closePool() {
		try {
			// Steps run in order: close, clear, deregister. Any exception skips the remaining
			// steps and is only logged.
			connectionPool.close();
			connectionPool.clear();
			DriverManager.deregisterDriver(oDriver);

		} catch (Exception e) {
			log.error("E16746 : Unable to close connection pool.");
		}
	}

	/**
	 * De-registers JDBC driver
	 */
	public synchronized void deRegisterJDBCDriver() {
		try {
			DriverManager.deregisterDriver(oDriver);
		} catch (SQLException eSQLException) {
			log.debug("D16115 : Exception in DBConnectionPool deRegisterJDBCDriver method ", eSQLException);
		}
	}


	public boolean isConnectionTracking() {
		return connectionTracking;
	}


}
