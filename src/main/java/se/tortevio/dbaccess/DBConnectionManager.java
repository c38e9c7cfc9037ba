package se.tortevio.dbaccess;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for pooling the SQL connections.
 */
public class DBConnectionManager implements IDBAccessSubsystem, DataSource {

    private static final Logger log = LogManager.getLogger(DBConnectionManager.class);

    /**
     * Singleton
     */
    private static volatile DBConnectionManager theSingleton;

    /**
     * Connection Pool for database connection.
     */
    private DBConnectionPool oDBConnectionPool = null;


    /**
     * Connection Pool for database connection without DB.
     */
    private DBConnectionPool connectionPoolWithoutDB = null;

    private boolean isWithDBConnectionInitialized = false;
    private boolean isWithoutDBConnectionInitialized = false;

    /**
     * Returns the singleton object.
     *
     * @return The singleton object for the class.
     */
    public static DBConnectionManager getSingleton() {
        // Double-checked locking; the volatile field makes the constructed object visible to other
        // threads.
        if (theSingleton == null) {
            synchronized (DBConnectionManager.class) {
                if (theSingleton == null) theSingleton = new DBConnectionManager();
            }
        }
        return theSingleton;
    }

    /**
     * Private Constructor.
     */
    private DBConnectionManager() {
        // Not initiated here.
    }

    /**
     * Initializes the connection pool.
     */
    private void init() {
        oDBConnectionPool = new DBConnectionPool();
        log.info("I16052 : Init: DB connection pool created.");
    }

    /**
     * Initializes the connection pool without database.
     */
    private void initWithoutDBPool() {
        connectionPoolWithoutDB = new DBConnectionPool(true);
    }

    /**
     * Frees the connection from the pool.
     *
     * @param con The connection to free.
     */
    @Override
    public void freeConnection(Connection con) {
        // Once the main pool exists, every connection returns to it, including ones from
        // getConnectionwithoutDB.
        if (oDBConnectionPool == null) {
            connectionPoolWithoutDB.freeConnection(con);
        } else {
            oDBConnectionPool.freeConnection(con);
        }
    }

    /**
     * Returns an unused connection to the database.
     *
     * @return The connection to use.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    @Override
    public Connection getConnection() throws SQLException {
        // The main pool is created on first request, not in the constructor.
        if (!isWithDBConnectionInitialized) {
            init();
            isWithDBConnectionInitialized = true;
        }
        return oDBConnectionPool.getConnection();
    }

    /**
     * Null before the first getConnection and after uninit.
     */
    public DBConnectionPool getDBConnectionPool() {
        return oDBConnectionPool;
    }

    /**
     * Returns an Un-used connection to the database without mentioned the database.
     *
     * @return The connection to use.
     * @throws java.sql.SQLException if a database access error occurs.
     */
    public Connection getConnectionwithoutDB() throws SQLException {

        if (!isWithoutDBConnectionInitialized) {
            initWithoutDBPool();
            isWithoutDBConnectionInitialized = true;
        }
            return connectionPoolWithoutDB.getConnection();

    }


    /**
     * Closes both pools, resets their flags and clears the singleton. The next getSingleton builds
     * a new manager, and a retained reference recreates pools on demand.
     */
    public void uninit() {
        synchronized (DBConnectionManager.class) {
            if (oDBConnectionPool != null) {
                isWithDBConnectionInitialized = false;
                oDBConnectionPool.closePool();
                oDBConnectionPool = null;
            }
            if (connectionPoolWithoutDB != null) {
                isWithoutDBConnectionInitialized = false;
                connectionPoolWithoutDB.closePool();
                connectionPoolWithoutDB = null;
            }
            theSingleton = null;
        }
    }

    /**
     * Get connection tracking status
     *
     * @return true if the connection pool tracks connections, false if there is no pool
     */
    @Override
    public boolean isConnectionTracking() {

        // NPE check
        if (getDBConnectionPool() == null)
            return false;

        // Get connection tracking status
        return getDBConnectionPool().isConnectionTracking();
    }

    /* Methods for DataSource */

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Credentials are ignored; the shared pool is used.
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return null;  /* No printwriter used in this factory. Just return null. */
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException { /* Nothing to do! */
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException { /* Nothing to do! */
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        // Always 1, whatever setLoginTimeout was given.
        return 1;  /* Just return 1 second. */
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The cast is unchecked and erased, so any mismatch shows up only where the caller uses
        // the result.
        return (T) this;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Always false, even for interfaces this class implements.
        return false;
    }
}
