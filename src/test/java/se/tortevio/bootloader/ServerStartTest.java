package se.tortevio.bootloader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Starts the whole server as its start command does, against the project's MariaDB instance
 * (db/mariadb.sh start). Server.main exits the JVM when a start step fails, so returning here
 * means BootStrap ran to its end.
 */
public class ServerStartTest {

  @Test
  public void serverBootsAndServesTheWebPort() throws Exception {
    // The back-office folders of the installation, as start.sh makes them.
    new File(System.getenv("PRICER_HOME"), "PFIFiles/MessageFiles").mkdirs();
    new File(System.getenv("PRICER_HOME"), "PFIFiles/ResultFiles").mkdirs();
    Server.main(new String[0]);

    SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
    // The ESL security step generates the store's UUID and stores it in the database.
    assertFalse(systemParameter.getString(SystemParameters.STORE_UUID).isEmpty());

    // The web container starts on its own thread.
    int port = systemParameter.getInt(SystemParameters.WEB_APPLICATION_PORT);
    boolean listening = false;
    for (int i = 0; i < 60 && !listening; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        listening = true;
      } catch (IOException e) {
        Thread.sleep(500);
      }
    }
    assertTrue("web port " + port + " listens", listening);
  }
}
