/*
 * Sets one persistent status counter in memory, forces the scheduled persist to run at once, then
 * reads the server_status row back over JDBC to see that the value was written. The current time
 * serves as the value, so each run writes a number that differs from whatever an earlier run left
 * stored and a stale row cannot pass.
 */
package se.tortevio.esl.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;

/** The scheduled persist writes the changed persistent status counters to the database. */
public class ServerStatusServiceTest {

  @Test
  public void persistWritesAChangedPersistentCounter() throws Exception {
    ServerStatusServiceInternal status = RunningServer.bean(ServerStatusServiceInternal.class);
    long value = System.currentTimeMillis();
    status.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.TOTAL_UPDATES, value);

    status.persist();

    assertThat(stored(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.TOTAL_UPDATES)).isEqualTo(Long.toString(value));
  }

  /**
   * Returns the stored VALUE as text, or null when no row has that subsystem and key; the enum
   * names are what the table holds as keys.
   */
  private static String stored(ServerStatusSubsystem subsystem, ServerStatusKey key) throws Exception {
    try (Connection con = RunningServer.bean(DataSource.class).getConnection();
        PreparedStatement st = con.prepareStatement("SELECT VALUE FROM server_status WHERE SUBSYSTEM=? AND STATUS_KEY=?")) {
      st.setString(1, subsystem.name());
      st.setString(2, key.name());
      try (ResultSet rs = st.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }
}
