/*
 * Runs PRC generation on the running server's PrcServiceInternal. One test creates an item and
 * exports a CONFIGURATION PRC with ITEM_DATA, then scans the zip's .sql entries for the item's id
 * and name. Another test shows that generating a PRC does not remove an existing PRC whose
 * configuration name begins with the new one's name. The last test shows the answers for unknown
 * names, paths outside the PRC folder and a missing type. Each generated file is deleted in
 * finally.
 */
package se.tortevio.prc_new;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.ConfigChoice;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration.PrcType;
import se.tortevio.esl.backoffice.BackOfficeService;

/** A PRC export of the item data dumps the item tables with mysqldump into the PRC zip. */
public class PrcExportTest {

  @Test
  public void itemDataExportHoldsTheDumpOfTheItems() throws Exception {
    String id = "R" + System.nanoTime();
    // updateItem must report success, otherwise the dump below would have nothing new to contain.
    assertThat(RunningServer.bean(BackOfficeService.class).updateItem(id, Collections.singletonMap("ITEM_NAME", "Apple"))).isTrue();
    PrcServiceInternal prc = RunningServer.bean(PrcServiceInternal.class);
    // The name carries nanoTime so each run writes its own file; the lists are mutable ArrayLists,
    // with ITEM_DATA as the only choice.
    PricerPrcConfiguration config = new PricerPrcConfiguration("test-items-" + System.nanoTime(), "items", PrcType.CONFIGURATION,
        new ArrayList<>(Arrays.asList(ConfigChoice.ITEM_DATA)), new ArrayList<>(), new ArrayList<>());

    // The status check right after this call expects COMPLETED, so with false the generation has
    // finished before generatePrc returns.
    File file = prc.generatePrc(config, false);
    try {
      assertThat(prc.getStatus(file.getName())).isEqualTo(PrcServiceImpl.Status.COMPLETED);
      ByteArrayOutputStream sql = new ByteArrayOutputStream();
      // The zip is read from the bytes getPrcFile returns, and every entry ending in ".sql" in any
      // case is appended to one buffer.
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(prc.getPrcFile(file.getName())))) {
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
          if (e.getName().toLowerCase().endsWith(".sql")) {
            IOUtils.copy(zip, sql);
          }
        }
      }
      // Decodes the dump as UTF-8 and looks for both the item id and its name "Apple".
      assertThat(new String(sql.toByteArray(), StandardCharsets.UTF_8)).contains(id).contains("Apple");
    } finally {
      file.delete();
    }
  }

  @Test
  public void aPrcLeavesThePrcOfAConfigurationWhoseNameItsNameBegins() {
    PrcServiceInternal prc = RunningServer.bean(PrcServiceInternal.class);
    String name = "test-daily-" + System.nanoTime();
    // E.g. names "test-daily-42-full" and "test-daily-42": the second PRC's name is a prefix of
    // the first's, which must not make its file go away.
    File full = prc.generatePrc(new PricerPrcConfiguration(name + "-full", "full", PrcType.CONFIGURATION), false);
    // Stays null if the second generation throws, so finally deletes only what exists.
    File daily = null;
    try {
      daily = prc.generatePrc(new PricerPrcConfiguration(name, "daily", PrcType.CONFIGURATION), false);
      assertThat(full).exists();
    } finally {
      full.delete();
      if (daily != null) {
        daily.delete();
      }
    }
  }

  @Test
  public void unknownOrOutsidePrcFilesAreRefused() {
    PrcServiceInternal prc = RunningServer.bean(PrcServiceInternal.class);
    // An unknown name inside the PRC folder gives the status UNKNOWN instead of throwing.
    assertThat(prc.getStatus("no-such-" + System.nanoTime() + ".prc")).isEqualTo(PrcServiceImpl.Status.UNKNOWN);
    // Fetching a file that does not exist throws IllegalStateException.
    assertThatThrownBy(() -> prc.getPrcFile("no-such.prc")).isInstanceOf(IllegalStateException.class);
    // A name climbing out to the server config is rejected with IllegalArgumentException before
    // any status lookup.
    assertThatThrownBy(() -> prc.getStatus("../config/DatabaseConfiguration.xml")).isInstanceOf(IllegalArgumentException.class);
    // A configuration with a null PRC type cannot be generated and throws IllegalStateException.
    assertThatThrownBy(() -> prc.generatePrc(new PricerPrcConfiguration("x", "x", null), false)).isInstanceOf(IllegalStateException.class);
  }
}
