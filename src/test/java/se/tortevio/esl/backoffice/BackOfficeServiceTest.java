package se.tortevio.esl.backoffice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.reflect.FieldUtils;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.esl.backoffice.pfi.PfiImportTest;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.UpdateStatus_4_7;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;

/**
 * J33: a queued back-office command (here from a PFI file) is processed by the command thread,
 * its result file is written by the result thread, and its history counts the outcome of the records it processed;
 * the partner APIs (as BootStrap builds them, published or not) report that status with its counts and lists.
 */
public class BackOfficeServiceTest {

  @Test
  public void processedCommandIsKeptInTheHistoryWithItsResultCounts() throws Exception {
    String id = "B" + System.nanoTime();
    File dir = Files.createTempDirectory("bo").toFile();
    File data = new File(dir, id + ".i1");
    File result = new File(dir, id + ".r7");
    Files.write(data.toPath(), ("0001 " + id + " 7 x |Bread|,\r\n0002 " + id + "x 7 x |Rye|,\r\n").getBytes());
    PfiImportTest.drop("UPDATE,0001,x," + data + "," + result, result);

    BackOfficeServiceInternal backOffice = RunningServer.bean(BackOfficeServiceInternal.class);
    BackOfficeCommandHistory history = null;
    Map<ResultCode, Long> counts = Collections.emptyMap();
    for (int i = 0; i < 50 && counts.isEmpty(); i++) {
      Thread.sleep(100);
      history = backOffice.getCommandHistory(0).getContent().stream().filter(h -> data.toString().equals(h.getDataFileName()))
          .findFirst().orElse(null);
      counts = history == null ? counts : backOffice.getUpdateStatusCounts(history);
    }
    // Records refused while parsing are in the result file, not in the history.
    assertThat(counts).containsOnly(entry(ResultCode.SUCCESS_NEW_ITEM, 1L));
    assertThat(backOffice.getUpdateStatus(history.getId().intValue()).getEndProcessingDate()).isNotNull();

    BootStrap boot = RunningServer.bean(BootStrap.class);
    UpdateStatus_4_7 status47 = ((PricerPublicAPI_4_7) FieldUtils.readField(boot, "pricerPublicAPI_4_7", true)).getUpdateStatus(history.getId().intValue());
    assertThat(status47.getNoOfItemUpdates()).isEqualTo(1);
    assertThat(status47.getEslsInSyntaxFailState()).isEmpty();
    UpdateStatus_5_0 status50 = ((PricerPublicAPI_5_0) FieldUtils.readField(boot, "pricerPublicAPI_5_0", true)).getUpdateStatus(history.getId().intValue());
    assertThat(status50.getNoOfItemUpdates()).isEqualTo(1);
    assertThat(status50.getEslsInFailState()).isEmpty();
  }
}
