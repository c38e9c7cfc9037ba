/*
 * Writes changed log settings through LogService and reads them back both from the file, through
 * LogFileParser, and from the service. The finally restores the settings and the file's exact
 * bytes.
 */
package se.tortevio.log;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.server.LogSettings;

/** Log settings from the admin UI are written into config/log4j2.xml and read back from it. */
public class LogServiceTest {

  @Test
  public void changedLevelsAndSplitLoggingAreWrittenToTheLogConfiguration() throws Exception {
    // The server is started first, before the log configuration is read or changed.
    RunningServer.start();
    Path file = Paths.get("config", "log4j2.xml");
    // Keeps the raw bytes of the file, so it can be restored exactly.
    byte[] original = Files.readAllBytes(file);
    LogSettings before = new LogFileParser().getLogSettings();
    LogSettings changed = new LogSettings();
    // Every value is flipped against the current one, so the write is a real change. warn becomes
    // error and anything else becomes warn; debug becomes trace and anything else becomes debug.
    changed.setLevel("warn".equals(before.getLevel()) ? "error" : "warn");
    changed.setBsLevel("debug".equals(before.getBsLevel()) ? "trace" : "debug");
    changed.setSplitLogging(!before.isSplitLogging());
    try {
      assertThat(LogService.getSingleton().setLogSettings(changed)).isTrue();

      assertThat(new LogFileParser().getLogSettings()).isEqualTo(changed);
      assertThat(LogService.getSingleton().getLogSettings()).isEqualTo(changed);
    } finally {
      // The old settings go back through the service first, and then the original bytes are
      // written over the file, so the file ends as it started.
      LogService.getSingleton().setLogSettings(before);
      Files.write(file, original);
    }
  }
}
