/*
 * Dbcp result set wrapper that records the stack of its creator. On finalization while still
 * unclosed, it logs each frame as an error. As with DBConnection, the report depends on the
 * garbage collector finalizing it.
 */
package se.tortevio.dbaccess;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp.DelegatingResultSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracking wrapper of a result set, used while connection tracking is on. It keeps the stack of
 * the thread that opened it, and logs that stack when it is collected without having been closed.
 */
public class TraceableResultSet extends DelegatingResultSet {

	private static final Logger log = LogManager.getLogger(TraceableResultSet.class);

	private final StackTraceElement[] openedAt = Thread.currentThread().getStackTrace();
	/**
	 * volatile so the finalizer thread sees a close made on another thread.
	 */
	private volatile boolean closed = false;

	public TraceableResultSet(ResultSet resultSet) throws SQLException {
		// The statement is taken from the result set itself, so the wrapper reports the same
		// owning statement. A SQLException from getStatement propagates out of the constructor.
		super(resultSet.getStatement(), resultSet);
	}

	@Override
	public void close() throws SQLException {
		// Set before delegating, so a close that throws still counts as closed for the leak
		// report.
		closed = true;
		super.close();
	}

	@Override
	protected void finalize() throws Throwable {
		if (!closed) {
			log.error("E16755 : A result set was not closed. It was opened at:");
			for (StackTraceElement e : openedAt) {
				log.error("L16756 : stack frame: " + e);
			}
		}
		super.finalize();
	}
}
