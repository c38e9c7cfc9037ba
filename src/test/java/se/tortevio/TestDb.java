/*
 * Runs one statement per call on a connection borrowed from the server's DBConnectionManager,
 * binds the arguments in order and hands the connection back in finally.
 */
package se.tortevio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.tortevio.dbaccess.DBConnectionManager;

/**
 * Parameterised SQL for tests, on a connection of the server's own pool (auto-commit).
 */
public final class TestDb {

  private TestDb() {
  }

  public static int update(String sql, Object... args) throws SQLException {
    Connection con = DBConnectionManager.getSingleton().getConnection();
    try (PreparedStatement ps = prepare(con, sql, args)) {
      return ps.executeUpdate();
    } finally {
      // Runs even when preparing or executing throws, so a failed statement never keeps a pooled
      // connection.
      DBConnectionManager.getSingleton().freeConnection(con);
    }
  }

  /** Removes a test item and its SICs, whatever state the services left them in. */
  public static void deleteItem(String itemId) throws SQLException {
    update("DELETE FROM item WHERE ITEMID = ?", itemId);
    // Each delete stands alone: a missing item row affects 0 rows and does not stop the SIC
    // delete.
    update("DELETE FROM item_sic WHERE ITEMID = ?", itemId);
  }

  /** The first column of the first row, or null when there is no row. */
  public static String value(String sql, Object... args) throws SQLException {
    Connection con = DBConnectionManager.getSingleton().getConnection();
    try (PreparedStatement ps = prepare(con, sql, args); ResultSet rs = ps.executeQuery()) {
      // Also null when the first row's column is SQL NULL, so a null result cannot tell the two
      // cases apart.
      return rs.next() ? rs.getString(1) : null;
    } finally {
      DBConnectionManager.getSingleton().freeConnection(con);
    }
  }

  private static PreparedStatement prepare(Connection con, String sql, Object... args) throws SQLException {
    PreparedStatement ps = con.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) {
      // JDBC parameters count from 1, so args[0] fills the first placeholder.
      ps.setObject(i + 1, args[i]);
    }
    return ps;
  }
}
