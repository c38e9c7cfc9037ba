/*
 * Hands out and takes back connections, and reports whether connection tracking is on.
 */
package se.tortevio.dbaccess;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBAccessSubsystem {

	Connection getConnection() throws SQLException;

	void freeConnection(Connection con);

	boolean isConnectionTracking();
}
