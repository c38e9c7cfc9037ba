/*
 * Follows back-office commands from queueing to history and result file. The first test drops a
 * PFI file and polls the command history until counts appear for that data file. It then reads the
 * same status through the 4.7 and 5.0 partner API objects that BootStrap holds in private fields.
 * The second test stores commands and entries directly, marks them processed, and runs result
 * passes by hand. This shows that getIncompleteCommands only lists commands that ran, and that no
 * result file is written until every entry has a final result. The save helper stores the command
 * before its entries, because each entry must refer to a saved command.
 */
package se.tortevio.esl.backoffice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.reflect.FieldUtils;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.esl.backoffice.pfi.PfiImportTest;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiItemUpdate;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.UpdateStatus_4_7;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;

/**
 * A queued back-office command (here from a PFI file) is processed by the command thread,
 * its result file is written by the result thread, and its history counts the outcome of the records it processed;
 * the partner APIs (as BootStrap builds them, published or not) report that status with its counts and lists.
 * A command is complete, and gets its result file, once every entry has its final (label) result.
 */
public class BackOfficeServiceTest {

  @Test
  public void processedCommandIsKeptInTheHistoryWithItsResultCounts() throws Exception {
    // nanoTime makes the item ids and file names unique to this run.
    String id = "B" + System.nanoTime();
    File dir = Files.createTempDirectory("bo").toFile();
    File data = new File(dir, id + ".i1");
    File result = new File(dir, id + ".r7");
    // The second record carries sign 0002 while the message carries 0001, so it is refused while
    // parsing and only the first record reaches the history.
    Files.write(data.toPath(), ("0001 " + id + " 7 x |Bread|,\r\n0002 " + id + "x 7 x |Rye|,\r\n").getBytes());
    // drop returns once the result file has text, but the history counts may still lag behind,
    // hence the polling below.
    PfiImportTest.drop("UPDATE,0001,x," + data + "," + result, result);

    BackOfficeServiceInternal backOffice = RunningServer.bean(BackOfficeServiceInternal.class);
    BackOfficeCommandHistory history = null;
    Map<ResultCode, Long> counts = Collections.emptyMap();
    // Polls for up to 50 × 100 ms, stopping as soon as this data file's history has counts.
    for (int i = 0; i < 50 && counts.isEmpty(); i++) {
      Thread.sleep(100);
      // Only the first page of the history is searched, matched by data file name.
      history = backOffice.getCommandHistory(0).getContent().stream().filter(h -> data.toString().equals(h.getDataFileName()))
          .findFirst().orElse(null);
      // counts stays empty until the history row exists, which keeps the loop going.
      counts = history == null ? counts : backOffice.getUpdateStatusCounts(history);
    }
    // Records refused while parsing are in the result file, not in the history.
    assertThat(counts).containsOnly(entry(ResultCode.SUCCESS_NEW_ITEM, 1L));
    // The command's status carries an end-processing date once it is finished.
    assertThat(backOffice.getUpdateStatus(history.getId().intValue()).getEndProcessingDate()).isNotNull();

    BootStrap boot = RunningServer.bean(BootStrap.class);
    // readField with forceAccess true reads BootStrap's private field, so the API object is the
    // one the server built.
    UpdateStatus_4_7 status47 = ((PricerPublicAPI_4_7) FieldUtils.readField(boot, "pricerPublicAPI_4_7", true)).getUpdateStatus(history.getId().intValue());
    assertThat(status47.getNoOfItemUpdates()).isEqualTo(1);
    assertThat(status47.getEslsInSyntaxFailState()).isEmpty();
    UpdateStatus_5_0 status50 = ((PricerPublicAPI_5_0) FieldUtils.readField(boot, "pricerPublicAPI_5_0", true)).getUpdateStatus(history.getId().intValue());
    assertThat(status50.getNoOfItemUpdates()).isEqualTo(1);
    // The 5.0 status reports failed labels in a single list, which is empty here like the 4.7
    // syntax-fail list.
    assertThat(status50.getEslsInFailState()).isEmpty();
  }

  @Test
  public void resultFileWaitsForEveryEntryAndTheWatchdogOnlyTakesCommandsThatRan() throws Exception {
    BackOfficeServiceInternal backOffice = RunningServer.bean(BackOfficeServiceInternal.class);
    BackOfficeCommandService commands = RunningServer.bean(BackOfficeCommandService.class);
    String id = "W" + System.nanoTime();
    File result = new File(Files.createTempDirectory("bo").toFile(), "w.r7");
    // A null result code means the entry still waits for its label's final result.
    BackOfficePfiItemUpdate waiting = new BackOfficePfiItemUpdate("0001", id + "b", Collections.emptyList(), null);
    // A command that has run: one entry done while parsing, one waiting for its label's final result.
    BackOfficeCommand ran = save(backOffice, "pfi:" + result,
        new BackOfficePfiItemUpdate("0001", id + "a", Collections.emptyList(), ResultCode.ERROR_SYNTAX_ERROR), waiting);
    // Marking the command processed is what makes it count as having run.
    commands.setProcessed(ran);
    // A command whose file is still being read: it has not run.
    BackOfficeCommand reading = save(backOffice, null, new BackOfficePfiItemUpdate("0001", id + "c", Collections.emptyList(), null));
    try {
      // Only the command that ran is incomplete, while the command still being read is not listed.
      assertThat(commands.getIncompleteCommands()).extracting("id").contains(ran.getId()).doesNotContain(reading.getId());
      // A result pass, run here rather than on the result thread, so the five-minute watchdog cannot finish the command meanwhile.
      RunningServer.bean(BackOfficeResultService.class).process();
      // One entry still has no final result, so the pass writes nothing.
      assertThat(result).doesNotExist();

      // The label's final result, as BackOfficePlLifeCycleCallbacks reports it.
      commands.setResultCode(waiting.getId(), ResultCode.SUCCESS);
      commands.setProcessed(waiting.getId());
      // This call is what lets the result file be written now that every entry is final.
      RunningServer.bean(BackOfficeResultService.class).processResponses();
      // Waits up to 10 seconds for the file to have text.
      for (int i = 0; i < 100 && !(result.exists() && result.length() > 0); i++) {
        Thread.sleep(100);
      }
      // Rows come in entry order. %19s right-aligns each id in 19 characters after the sign, and
      // each row ends with the entry's code: E36 for the syntax error and E00 for the success.
      assertThat(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8))
          .isEqualTo(String.format("0001%19sE36\r\n0001%19sE00\r\n", id + "a", id + "b"));
    } finally {
      // Only the command that never ran is removed here.
      commands.removeCommand(reading);
    }
  }

  /**
   * Returns the command as save returned it, so its id is set. Each entry is pointed at that saved
   * command before the entries are saved together.
   */
  private static BackOfficeCommand save(BackOfficeServiceInternal backOffice, String resultFile, BackOfficeCommandEntry... entries) {
    BackOfficeCommand command = backOffice.save(new BackOfficeCommand("data", resultFile, BackOfficeCommandSource.PFI));
    for (BackOfficeCommandEntry entry : entries) {
      entry.setBackOfficeCommand(command);
    }
    backOffice.save(Arrays.asList(entries));
    return command;
  }
}
