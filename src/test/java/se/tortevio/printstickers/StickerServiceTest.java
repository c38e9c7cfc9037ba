package se.tortevio.printstickers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;
import se.tortevio.serverapi.enums.PrintState;

/** J24: a sticker print batch is saved, read back and sent to the print queue. */
public class StickerServiceTest {

  @Test
  public void savedBatchIsStoredAndMarkedPrintedWhenPrinted() throws Exception {
    StickersServiceInternal service = RunningServer.bean(StickersServiceInternal.class);
    String item = "S" + System.nanoTime();
    PrintBatch batch = new PrintBatch("batch-" + item, "host", "printer", 1, "tester");
    batch.setRequests(new ArrayList<>(Arrays.asList(new PrintRequest(new ItemId(item), null, 2))));

    int batchId = service.savePrintBatch(batch);

    assertThat(service.getPrintBatch(batchId).getRequests()).extracting(r -> r.getItemId().getItemId(), PrintRequest::getNumOfCopies)
        .containsExactly(org.assertj.core.groups.Tuple.tuple(item, 2));
    assertThat(TestDb.value("select PRINTINGSTATUS from ecprintbatchinfo where BATCHID = ?", batchId))
        .isEqualTo(String.valueOf(PrintState.STATE_NEW.ordinal()));

    PrintBatch stored = new PrintBatch(batchId, null, "host", "printer", 1, "tester", null);
    assertThat(service.printStickers(stored, false)).isEqualTo(batchId);
    assertThat(TestDb.value("select PRINTINGSTATUS from ecprintbatchinfo where BATCHID = ?", batchId))
        .isEqualTo(String.valueOf(PrintState.STATE_PRINTED.ordinal()));
  }

  /** getAllPrinters: the printers of this machine's CUPS (stubs/cups-pdf.sh adds "PDF"). */
  @Test
  public void thePrintersOfThisMachineAreListed() throws Exception {
    assertThat(RunningServer.bean(PrinterConfigurationServiceInternal.class).getPrinterNames()).contains("PDF");
  }

  @Test
  public void batchesWithoutRequestsOrItemIdAreRefused() throws Exception {
    StickersServiceInternal service = RunningServer.bean(StickersServiceInternal.class);
    PrintBatch empty = new PrintBatch("empty", "host", "printer", 1, "tester");
    assertThatThrownBy(() -> service.savePrintBatch(empty)).isInstanceOf(PrintStickersException.class);
    PrintBatch noItem = new PrintBatch("noitem", "host", "printer", 1, "tester");
    noItem.setRequests(new ArrayList<>(Arrays.asList(new PrintRequest(new ItemId(""), null, 1))));
    assertThatThrownBy(() -> service.savePrintBatch(noItem)).isInstanceOf(PrintStickersException.class);
  }
}
