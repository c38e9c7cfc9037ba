/*
 * Boots the server in-process on the first call and hands every later caller the same Spring
 * context, so all test classes share one boot.
 */
package se.tortevio;

import java.io.File;

import org.springframework.context.ApplicationContext;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.Server;

/**
 * Starts the whole server once per test JVM, as its start command does, against the project's
 * MariaDB instance (db/mariadb.sh start). Server.main exits the JVM when a start step fails.
 */
public final class RunningServer {

  private static boolean started;

  private RunningServer() {
  }

  /**
   * Synchronized together with the static flag, so test threads that call it at the same time
   * still boot the server only once.
   */
  public static synchronized ApplicationContext start() {
    if (!started) {
      // The back-office folders of the installation, as start.sh makes them.
      new File(System.getenv("PRICER_HOME"), "PFIFiles/MessageFiles").mkdirs();
      new File(System.getenv("PRICER_HOME"), "PFIFiles/ResultFiles").mkdirs();
      Server.main(new String[0]);
      started = true;
    }
    return PricerApplicationContextHolder.getContext();
  }

  public static <T> T bean(Class<T> type) {
    return start().getBean(type);
  }
}
