/*
 * The parent judges only the child's merged output and exit code. The child's shutdown hook prints
 * whether the pool is null, and the System.exit(3) after Server.shutdown makes a shutdown that
 * returns instead of exiting fail the zero check.
 */
package se.tortevio.bootloader;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;

/**
 * The service wrapper's stop hook frees the database pool and ends the JVM with 0. It runs in
 * a JVM of its own (see main), since it exits.
 */
public class ServerShutdownTest {

  @Test
  public void shutdownReleasesTheDatabasePoolAndExitsWithZero() throws Exception {
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), ServerShutdownTest.class.getName())
        .redirectErrorStream(true).start();
    // Reading to the end of the merged streams gives the child's complete output, both for the
    // failure message and for the hook's line.
    String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
    assertThat(process.exitValue()).as(output).isZero();
    assertThat(output).contains("pool released: true");
  }

  /** The child JVM: opens the pool as a running server has, then calls the stop hook. */
  public static void main(String[] args) throws Exception {
    // The database settings, as AppConfig's DBConfigController bean reads them.
    new DBConfigController();
    DBConnectionManager manager = DBConnectionManager.getSingleton();
    // Borrowing and returning one connection makes the pool exist before shutdown runs.
    manager.freeConnection(manager.getConnection());
    Runtime.getRuntime().addShutdownHook(new Thread(
        () -> System.out.println("pool released: " + (manager.getDBConnectionPool() == null))));
    Server.shutdown(args);
    System.exit(3);
  }
}
