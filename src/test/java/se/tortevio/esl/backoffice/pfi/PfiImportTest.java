/*
 * Runs PFI imports end to end against the running server. A test writes a data file, then drops a
 * one-line message naming the command, sign, data file and result file into MESSAGE_FILE_PATH. The
 * server's watch and parser threads pick the message up, and the test waits for the result file to
 * get text. The command helper builds the message line, and drop does the waiting. Result rows are
 * checked by their exact text: the sign, the id right-aligned in 19 characters, and a code.
 * Pick-list messages use their own line format and write their rows to the log file.
 */
package se.tortevio.esl.backoffice.pfi;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.pricerlabel.service.PricerLabelService;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.esl.backoffice.picklist.PickListService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;

/**
 * PFI message files dropped into MESSAGE_FILE_PATH, picked up by the running server's
 * watch and parser threads; the result file tells the outcome.
 */
public class PfiImportTest {

  /**
   * The folder is resolved from the PRICER_HOME environment variable, so that variable must point
   * to the server's home for drop to reach the watched folder.
   */
  static final File MESSAGES = new File(System.getenv("PRICER_HOME"), "PFIFiles/MessageFiles");

  /** Drops the message file (the data file is already written) and returns the result file's text. */
  public static String drop(String messageLine, File result) throws Exception {
    // Makes sure the server is running before anything is dropped, since drop is also called from
    // other test classes.
    RunningServer.start();
    // An old result file with the same name would end the wait at once, so it is removed first.
    result.delete();
    File tmp = File.createTempFile("msg", ".tmp");
    Files.write(tmp.toPath(), messageLine.getBytes(StandardCharsets.UTF_8));
    // The text is written to a temporary file first, so it exists before the message gets its .m1
    // name in the watched folder.
    Files.move(tmp.toPath(), new File(MESSAGES, UUID.randomUUID() + ".m1").toPath());
    // Waits for up to 120 × 250 ms, that is 30 seconds, for a non-empty result file.
    for (int i = 0; i < 120 && !(result.exists() && result.length() > 0); i++) {
      Thread.sleep(250);
    }
    // A non-empty file may still be growing, so later rows get a short pause to arrive.
    Thread.sleep(300);
    // If the file never appeared, readAllBytes throws here and the test fails.
    return new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
  }

  /** A command on a new data file with the given text; returns the result file's text. */
  static String command(String command, String sign, String dataText) throws Exception {
    File dir = Files.createTempDirectory("pfi").toFile();
    File data = new File(dir, "d.i1");
    File result = new File(dir, "d.r7");
    // With null text no data file is written, which is how the missing-file case is produced.
    if (dataText != null) {
      Files.write(data.toPath(), dataText.getBytes(StandardCharsets.UTF_8));
    }
    return drop(command + "," + sign + ",x," + data + "," + result, result);
  }

  @Test
  public void updateFileCreatesTheItemAndReportsANewItem() throws Exception {
    String id = "P" + System.nanoTime();
    // The record is the sign, the item id, and field 7 with its value between bars, ended by a
    // comma and CRLF.
    String result = command("UPDATE", "0001", "0001 " + id + " 7 x |Milk 1l|,\r\n");

    // E51 is the code that reports a new item.
    assertThat(result).isEqualTo(String.format("0001%19sE51\r\n", id));
    assertThat(RunningServer.bean(ItemServiceInternal.class).getItem(new ItemId(id)).getItemName()).isEqualTo("Milk 1l");
  }

  @Test
  public void aResultFileNamedWithoutAFolderIsWrittenInTheWorkingFolder() throws Exception {
    String id = "P" + System.nanoTime();
    File data = new File(Files.createTempDirectory("pfi").toFile(), "d.i1");
    Files.write(data.toPath(), ("0001 " + id + " 7 x |Tea|,\r\n").getBytes(StandardCharsets.UTF_8));
    // The server runs in this JVM, so a bare name resolves against the same working folder here.
    File result = new File(id + ".r7");
    try {
      assertThat(drop("UPDATE,0001,x," + data + "," + result, result)).isEqualTo(String.format("0001%19sE51\r\n", id));
    } finally {
      // The file is removed here because it sits outside any temporary folder.
      result.delete();
    }
  }

  @Test
  public void labelCommandsLinkUpdateAndFlashTheLabel() throws Exception {
    ValidESLBarcode dm = TestLabels.dm();
    String item = "P" + System.nanoTime();
    ValidESLBarcode barcode = TestLabels.barcode(TestLabels.DM);
    // The item has to exist before TARGETLINK can link a label to it.
    command("UPDATE", "0001", "0001 " + item + " 7 x |Pear|,\r\n");

    assertThat(command("TARGETLINK", "0001", "0001 " + item + " 1 x |N| 93 x |" + barcode + "| 124 x |DM| ,\r\n"))
        .isEqualTo(String.format("0001%19sE00\r\n", item));
    // The link appears after the result row does, so the test waits for it.
    TestLabels.await(() -> RunningServer.bean(PricerLabelService.class).getLinkedESLs(new ItemId(item)).size() == 1);
    // In this record the item position holds "-", and the label is picked out by the barcode
    // field.
    assertThat(command("ESLUPDATE", "0001", "0001 - 93 x |" + dm + "| 9104 x |shelf 4| ,\r\n")).endsWith("E00\r\n");
    // The value varies from run to run, so an old facings value is unlikely to pass the check.
    String facings = String.valueOf(System.nanoTime() % 90 + 2);
    assertThat(command("LINKUPDATE", "0001", "0001 " + TestLabels.ITEM + " 93 x |" + dm + "| 9105 x |" + facings + "| ,\r\n")).endsWith("E00\r\n");
    assertThat(RunningServer.bean(PricerLabelService.class).getESL(new ESLBarcode(dm.getBarcode())).getItemOrder().get(0)
        .getLinkProperties().getAllLinkProperties()).containsValue(facings);
    // The LED command succeeds with an E00 row.
    assertThat(command("LED", "0001", "0001 " + TestLabels.ITEM + " 93 x |" + dm + "| -108 x |10| ,\r\n")).endsWith("E00\r\n");
  }

  @Test
  public void pickListFileStoresThePickListOfTheOrder() throws Exception {
    String order = "O" + System.nanoTime();
    File dir = Files.createTempDirectory("pick").toFile();
    File data = new File(dir, "p.txt");
    File log = new File(dir, "p.log");
    Files.write(data.toPath(), "A1,2,true,fresh\r\nB2,1,false,\r\n".getBytes(StandardCharsets.UTF_8));

    // Pick-list results go to the log file, so drop waits on it; p.out is only recorded on the
    // pick list.
    drop("PICKLIST," + order + ",2030-01-02 10:00:00," + data + "," + log + "," + new File(dir, "p.out"), log);

    PickList pickList = RunningServer.bean(PickListService.class).getPickList(order);
    // The second, third and fourth fields of each data row show up as the item id, the number of
    // items and allowReplacement.
    assertThat(pickList.getItems()).extracting("itemId", "numberOfItems", "allowReplacement")
        .containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("A1", 2, true), org.assertj.core.groups.Tuple.tuple("B2", 1, false));
    assertThat(pickList.getOutputFileName()).isEqualTo(new File(dir, "p.out").toString());
  }

  @Test
  public void aBadItemCountLeavesTheOtherItemsInThePickList() throws Exception {
    String order = "O" + System.nanoTime();
    File dir = Files.createTempDirectory("pick").toFile();
    File data = new File(dir, "p.txt");
    File log = new File(dir, "p.log");
    Files.write(data.toPath(), "A1,2,true,fresh\r\nB2,two,false,\r\n".getBytes(StandardCharsets.UTF_8));

    String result = drop("PICKLIST," + order + ",2030-01-02 10:00:00," + data + "," + log + "," + new File(dir, "p.out"), log);

    // The row whose count is not a number gets E36, and A1 is still stored.
    assertThat(result).isEqualTo(order + ",A1,E00\r\n" + order + ",B2,E36\r\n");
    assertThat(RunningServer.bean(PickListService.class).getPickList(order).getItems()).extracting("itemId").containsExactly("A1");
  }

  @Test
  public void pickListResultFileHasARowPerDataLineErrorRowsIncluded() throws Exception {
    String order = "O" + System.nanoTime();
    File dir = Files.createTempDirectory("pick").toFile();
    File data = new File(dir, "p.txt");
    File log = new File(dir, "p.log");
    // A blank and a short line between two good ones.
    Files.write(data.toPath(), "A1,2,true,fresh\r\n\r\nA2,1\r\nB2,1,false,\r\n".getBytes(StandardCharsets.UTF_8));

    String result = drop("PICKLIST," + order + ",2030-01-02 10:00:00," + data + "," + log + "," + new File(dir, "p.out"), log);

    // The blank line and the short line each get an E36 row with an empty item id, so the rows
    // line up with the data lines.
    assertThat(result).isEqualTo(order + ",A1,E00\r\n" + order + ",,E36\r\n" + order + ",,E36\r\n" + order + ",B2,E00\r\n");
  }

  @Test
  public void faultyMessagesAndRecordsGetTheirErrorCodes() throws Exception {
    // Faults in the message itself give a code at the start of the result rather than a record
    // row.
    assertThat(command("FROBNICATE", "0001", "0001 X1 7 x |a|,\r\n")).startsWith("E29");
    assertThat(command("UPDATE", "0001", null)).startsWith("E25");
    assertThat(command("UPDATE", "0001", "")).startsWith("E19");
    // Text that never ends a record with a comma is one syntax-error row.
    assertThat(command("UPDATE", "0001", "just words\r\n")).isEqualTo(String.format("0001%19sE36\r\n", ""));
    String id = "P" + System.nanoTime();
    // A record with another sign, and one whose value lacks its delimiters.
    String rows = command("UPDATE", "0001", "0002 " + id + "a 7 x |a|,\r\n0001 " + id + "b 7 x a,\r\n");
    // A wrong sign gives E08, and a value without its bars gives E36.
    assertThat(rows).contains(String.format("0002%19sE08", id + "a")).contains(String.format("0001%19sE36", id + "b"));
    // The refused record creates no item.
    assertThat(RunningServer.bean(ItemServiceInternal.class).itemExists(new ItemId(id + "b"))).isFalse();
  }
}
