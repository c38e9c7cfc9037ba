/*
 * Generates one transmission dump on the shared server, finds it by name and time, unzips it and
 * checks its JSON, then cleans and expects the dump to be gone.
 */
package se.tortevio.bootloader.diagnostics;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import se.tortevio.RunningServer;

/** A transmission diagnostics dump is written as gzipped JSON, and old dumps are cleaned. */
public class DiagnosticsServiceTest {

  @Test(timeout = 120_000)
  public void aDumpHoldsThreadsAndLicenceAndIsCleanedLater() throws Exception {
    DiagnosticsServiceInternal diagnostics = RunningServer.bean(DiagnosticsServiceInternal.class);
    // One second earlier, so a dump whose stored modification time is coarser than milliseconds
    // still passes the filter.
    long start = System.currentTimeMillis() - 1000;

    diagnostics.generateTransmissionDiagnostics();

    // Resolved relative to the working directory; the time filter keeps dumps from earlier runs
    // out of the count.
    File[] dumps = new File("diagnostics_info").listFiles((dir, n) -> n.endsWith(".diz") && new File(dir, n).lastModified() >= start);
    assertThat(dumps).hasSize(1);
    String json;
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(dumps[0]))) {
      json = IOUtils.toString(in, StandardCharsets.UTF_8);
    }
    assertThat(json).contains("PLRequestQueueWorker").contains("HIDDEN_FEATURE_UPDATE_SPEED");

    diagnostics.cleanOldEntries(-1);
    assertThat(dumps[0]).doesNotExist();
  }
}
