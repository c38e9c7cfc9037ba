/*
 * Creates an item with a unique id and starts a PFI item backup on PfiBackupServiceInternal. It
 * polls the status until "success" and unzips the last backup's bytes. The item file must hold the
 * item and its name, no link file may be present, and one file must start with UPDATE.
 */
package se.tortevio.systembackup.pfi;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.esl.backoffice.BackOfficeService;

/** A PFI backup of the items is zipped as an UPDATE data file with its message file. */
public class PfiBackupServiceTest {

  @Test
  public void itemBackupHoldsTheStoredItems() throws Exception {
    String id = "K" + System.nanoTime();
    assertThat(RunningServer.bean(BackOfficeService.class).updateItem(id, Collections.singletonMap("ITEM_NAME", "Cheese"))).isTrue();
    PfiBackupServiceInternal service = RunningServer.bean(PfiBackupServiceInternal.class);

    // With these arguments createPfiBackup returns false. Only the call with true as the first
    // argument is expected to start a backup.
    assertThat(service.createPfiBackup(false, false)).isFalse();
    // Another backup may still hold the backup thread.
    boolean started = service.createPfiBackup(true, false);
    // Retries up to 100 times at 100 ms, about 10 seconds.
    for (int i = 0; i < 100 && !started; i++) {
      Thread.sleep(100);
      started = service.createPfiBackup(true, false);
    }
    assertThat(started).isTrue();
    // Waits up to 30 seconds. If the status never reaches success, the loop simply ends and the
    // checks below read whatever backup data is there.
    for (int i = 0; i < 300 && !"success".equals(service.getStatus()); i++) {
      Thread.sleep(100);
    }

    Map<String, String> files = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(service.getLastBackupFileData()))) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        // Only the file name is kept, so folders inside the zip do not matter. IOUtils reads the
        // current entry to its end.
        files.put(new java.io.File(e.getName()).getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
      }
    }
    assertThat(files.keySet()).contains("itembackup.i1").doesNotContain("linkbackup.i1");
    assertThat(files.get("itembackup.i1")).contains(id).contains("Cheese");
    assertThat(files.values()).anyMatch(text -> text.startsWith("UPDATE"));
  }
}
