/*
 * Wraps a pooled connection with the dbcp delegating class. close sets a flag, and finalize logs
 * the stack that opened any connection still unclosed. The report only appears if the garbage
 * collector actually finalizes the object.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracking wrapper of a pooled connection. It keeps the stack of the thread that took it, and
 * logs that stack when the connection is collected without having been closed.
 */
public class DBConnection extends DelegatingConnection {

	private static final Logger log = LogManager.getLogger(DBConnection.class);

	/**
	 * Captured in the field initializer, so it records the constructing thread's stack, including
	 * this class's own frames.
	 */
	private final StackTraceElement[] openedAt = Thread.currentThread().getStackTrace();
	/**
	 * volatile because finalize runs on the finalizer thread, which must see a close made on
	 * another thread.
	 */
	private volatile boolean closed = false;

	public DBConnection(Connection con) {
		super(con);
	}

	@Override
	public void close() throws SQLException {
		// Set before delegating, so a close that throws still suppresses the leak report.
		closed = true;
		super.close();
	}

	@Override
	protected void finalize() throws Throwable {
		if (!closed) {
			log.error("E16753 : A database connection was not returned to the pool. It was taken at:");
			for (StackTraceElement e : openedAt) {
				log.error("L16754 : stack frame: " + e);
			}
		}
		super.finalize();
	}
}
