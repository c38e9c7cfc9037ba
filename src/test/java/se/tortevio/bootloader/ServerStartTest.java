/*
 * Boots the shared server, checks a value the boot stores in the database, and polls the web port
 * until it accepts a connection.
 */
package se.tortevio.bootloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Returning from the start means BootStrap ran to its end.
 */
public class ServerStartTest {

  @Test
  public void serverBootsAndServesTheWebPort() throws Exception {
    SystemParameterInternal systemParameter = RunningServer.bean(SystemParameterInternal.class);
    // The ESL security step generates the store's UUID and stores it in the database.
    assertFalse(systemParameter.getString(SystemParameters.STORE_UUID).isEmpty());

    // The web container starts on its own thread.
    int port = systemParameter.getInt(SystemParameters.WEB_APPLICATION_PORT);
    boolean listening = false;
    // Up to 60 tries 500 ms apart, about 30 s, since the container may still be starting after the
    // boot returns.
    for (int i = 0; i < 60 && !listening; i++) {
      // A completed connect is all that is checked; the try closes the socket at once.
      try (Socket socket = new Socket("127.0.0.1", port)) {
        listening = true;
      } catch (IOException e) {
        Thread.sleep(500);
      }
    }
    assertTrue("web port " + port + " listens", listening);
  }
}
