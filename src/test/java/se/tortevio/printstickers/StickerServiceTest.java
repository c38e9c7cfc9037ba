/*
 * Covers sticker print batches in two ways. Directly through StickersServiceInternal, a saved
 * batch starts NEW and printStickers marks it PRINTED. Through the 5.0 public API and a PFI PRINT
 * file, the proof is a new, complete PDF in the CUPS PDF output folder. printed snapshots the
 * folder's file names before each print; awaitNewPdf waits for a name not in the snapshot and then
 * for that file to be finished. pdfPrinterAndItem loads the shipped configuration and creates a
 * fresh item, so each print works on an item no other test touches.
 */
package se.tortevio.printstickers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiImportTest;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.PrintBatch_5_0;
import se.tortevio.interfaces.public_5_0.PrintRequest_5_0;
import se.tortevio.webcontainer.PublicServicesImpl;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.enums.PrintState;

/** A sticker print batch is saved, read back and sent to the print queue, and printed on the PDF printer. */
public class StickerServiceTest {

  /**
   * Output folder of the PDF printer. The CUPS_PDF_OUT environment variable replaces the default
   * path when it is set.
   */
  private static final File OUT = new File(System.getenv().getOrDefault("CUPS_PDF_OUT", "/var/spool/cups-pdf/out"));

  @Test
  public void savedBatchIsStoredAndMarkedPrintedWhenPrinted() throws Exception {
    StickersServiceInternal service = RunningServer.bean(StickersServiceInternal.class);
    // The nanoTime suffix keeps the item id unique, so the request read back can only be this one.
    String item = "S" + System.nanoTime();
    PrintBatch batch = new PrintBatch("batch-" + item, "host", "printer", 1, "tester");
    // One request for two copies; the read-back checks that both the item id and the count 2 were
    // stored.
    batch.setRequests(new ArrayList<>(Arrays.asList(new PrintRequest(new ItemId(item), null, 2))));

    // savePrintBatch returns the new batch id, which the database checks and the print call use.
    int batchId = service.savePrintBatch(batch);

    assertThat(service.getPrintBatch(batchId).getRequests()).extracting(r -> r.getItemId().getItemId(), PrintRequest::getNumOfCopies)
        .containsExactly(org.assertj.core.groups.Tuple.tuple(item, 2));
    // The status column holds the PrintState ordinal as text, so a freshly saved batch reads as
    // the ordinal of STATE_NEW.
    assertThat(TestDb.value("select PRINTINGSTATUS from ecprintbatchinfo where BATCHID = ?", batchId))
        .isEqualTo(String.valueOf(PrintState.STATE_NEW.ordinal()));

    // Rebuilt around the stored id, with null where the requests would go. printStickers returns
    // that id and moves the stored batch to STATE_PRINTED.
    PrintBatch stored = new PrintBatch(batchId, null, "host", "printer", 1, "tester", null);
    assertThat(service.printStickers(stored, false)).isEqualTo(batchId);
    assertThat(TestDb.value("select PRINTINGSTATUS from ecprintbatchinfo where BATCHID = ?", batchId))
        .isEqualTo(String.valueOf(PrintState.STATE_PRINTED.ordinal()));
  }

  /** Through the API: getAllPrinters lists the CUPS printer "PDF"; print and printByBatchId end as PDFs from it. */
  @Test
  public void batchesPrintedThroughTheApiComeOutOfThePdfPrinter() throws Exception {
    Field field = BootStrap.class.getDeclaredField("pricerPublicAPI_5_0");
    field.setAccessible(true);
    PricerPublicAPI_5_0 api = (PricerPublicAPI_5_0) field.get(RunningServer.bean(BootStrap.class));
    assertThat(api.getAllPrinters()).contains("PDF");
    String item = pdfPrinterAndItem();

    // The snapshot is taken before each print so awaitNewPdf can tell this print's file from files
    // already in the folder.
    Set<String> before = printed();
    PrintBatch_5_0 batch = new PrintBatch_5_0(0, "api-" + item, "tester", new ArrayList<>(Arrays.asList(new PrintRequest_5_0(item, 0, 1))));
    assertThat(api.print(batch, "PDF", null)).isEqualTo("SUCCESS");
    awaitNewPdf(before);

    before = printed();
    // The same batch is then saved, which gives the id for printByBatchId. The overlay request
    // state is polled per batch id afterwards, because it can be set after the call returns.
    int batchId = api.savePrintBatch(batch);
    assertThat(api.printByBatchId(batchId, "PDF", null)).isEqualTo("SUCCESS");
    awaitNewPdf(before);
    TestLabels.await(() -> String.valueOf(PrintState.STATE_PRINTED.ordinal())
        .equals(TestDb.value("select PRINTSTATE from ecprintoverlayrequest where BATCHID = ?", batchId)));
  }

  /** PFI PRINT: with AUTO_PRINT_PFI_PRINT (default true) the PFI batch is stored and printed on the PDF printer. */
  @Test
  public void pfiPrintIsStoredAsABatchAndComesOutOfThePdfPrinter() throws Exception {
    String item = pdfPrinterAndItem();
    // Asserted first, so a changed parameter fails here rather than showing up as a missing PDF.
    assertThat(RunningServer.bean(SystemParameterInternal.class).getBoolean(SystemParameters.AUTO_PRINT_PFI_PRINT)).isTrue();
    File dir = Files.createTempDirectory("pfi").toFile();
    File data = new File(dir, "p.i1");
    File result = new File(dir, "p.r7");
    // The data line carries the fresh item, the DM model, the PDF printer and the copy count 2
    // that the final query matches as NOOFCOPIES. The line ends with CRLF.
    Files.write(data.toPath(), ("0001 " + item + " 124 x |DM| 9611 x |PDF| 77 x |2| ,\r\n").getBytes(StandardCharsets.UTF_8));

    Set<String> before = printed();
    // The PRINT command names the data file and the result file. drop returns the result file's
    // text, which must end with E00 and CRLF.
    assertThat(PfiImportTest.drop("PRINT,0001,x," + data + "," + result, result)).endsWith("E00\r\n");
    awaitNewPdf(before);
    // Finds the batch by joining to its overlay request for this item with two copies, limited to
    // batch names starting with PFI_. The backslash escapes the underscore, which LIKE would
    // otherwise match as any single character.
    assertThat(TestDb.value("select b.PRINTINGSTATUS from ecprintbatchinfo b join ecprintoverlayrequest r on r.BATCHID = b.BATCHID"
        + " where r.ITEMIDREF = ? and r.NOOFCOPIES = 2 and b.BATCHNAME like 'PFI\\_%'", item))
        .isEqualTo(String.valueOf(PrintState.STATE_PRINTED.ordinal()));
  }

  /** The shipped ESL configuration PRC holds the printer configuration: DM stickers on "PDF". */
  private static String pdfPrinterAndItem() throws Exception {
    TestLabels.configuration();
    String item = "S" + System.nanoTime();
    RunningServer.bean(PublicServicesImpl.class).getBackOfficeService().updateItem(item, Collections.singletonMap("ITEM_NAME", "Sticker " + item));
    return item;
  }

  /**
   * Returns a new mutable set on each call, which awaitNewPdf needs when it removes the earlier
   * names.
   */
  private static Set<String> printed() {
    return new HashSet<>(Arrays.asList(OUT.list()));
  }

  /** A new PDF from the printer in CUPS_PDF_OUT. */
  private static void awaitNewPdf(Set<String> before) throws Exception {
    // Waits until the folder holds a name missing from the snapshot. If several new files
    // appeared, the first one the set yields is checked.
    TestLabels.await(() -> !before.containsAll(printed()));
    Set<String> added = printed();
    added.removeAll(before);
    File pdf = new File(OUT, added.iterator().next());
    // The file can appear before it is fully written, so the wait is for a non-empty file that
    // contains the %%EOF end marker. ISO-8859-1 maps every byte to one character, so binary
    // content cannot break the search.
    TestLabels.await(() -> pdf.length() > 0 && new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("%%EOF"));
    assertThat(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1)).startsWith("%PDF");
  }

  @Test
  public void batchesWithoutRequestsOrItemIdAreRefused() throws Exception {
    StickersServiceInternal service = RunningServer.bean(StickersServiceInternal.class);
    // A batch without requests, and one whose only request has an empty item id, are both refused
    // with PrintStickersException when saved.
    PrintBatch empty = new PrintBatch("empty", "host", "printer", 1, "tester");
    assertThatThrownBy(() -> service.savePrintBatch(empty)).isInstanceOf(PrintStickersException.class);
    PrintBatch noItem = new PrintBatch("noitem", "host", "printer", 1, "tester");
    noItem.setRequests(new ArrayList<>(Arrays.asList(new PrintRequest(new ItemId(""), null, 1))));
    assertThatThrownBy(() -> service.savePrintBatch(noItem)).isInstanceOf(PrintStickersException.class);
  }
}
