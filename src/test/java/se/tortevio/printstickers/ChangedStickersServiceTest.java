/*
 * Follows the "Changed Sticker" path end to end. Two name changes to the segment label's item are
 * made through the back office. The test then polls StickersServiceInternal until a print batch
 * holding a request for that item appears. It prints that batch through the 5.0 public API and
 * polls the database until the batch's overlay request is marked printed. batchOf serves both the
 * wait and the lookup of the batch id.
 */
package se.tortevio.printstickers;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.esl.backoffice.BackOfficeService;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.serverapi.enums.PrintState;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * Name changes of an item linked to a segment label change the D1 model's sticker overlay; the
 * "Changed Sticker" thread stores a print batch with a request for the item, which prints on "PDF".
 */
public class ChangedStickersServiceTest {

  @Test
  public void nameChangesOfASegmentLabelsItemMakeAPrintableChangedStickerBatch() throws Exception {
    String item = TestLabels.SEGMENT_ITEM;
    // Makes sure the segment label is linked and acknowledged before its item changes, so the name
    // changes reach a linked label.
    TestLabels.segment();
    BackOfficeService backOffice = RunningServer.bean(PublicServicesImpl.class).getBackOfficeService();
    // The label's first overlay checksum is only stored; a later, different one makes the batch.
    backOffice.updateItem(item, Collections.singletonMap("ITEM_NAME", "First " + item));
    backOffice.updateItem(item, Collections.singletonMap("ITEM_NAME", "Second " + item));
    // A separate thread stores the batch, so the test polls instead of reading it right after the
    // updates.
    TestLabels.await(() -> batchOf(item) != null);
    int batchId = batchOf(item).getBatchId();

    // The package's printer configuration prints the D1 model's stickers, at the model's overlay size.
    Field field = BootStrap.class.getDeclaredField("pricerPublicAPI_5_0");
    field.setAccessible(true);
    PricerPublicAPI_5_0 api = (PricerPublicAPI_5_0) field.get(RunningServer.bean(BootStrap.class));
    assertThat(api.printByBatchId(batchId, "PDF", "default")).isEqualTo("SUCCESS");
    // The state is stored as the PrintState ordinal, so the expected value is that ordinal as
    // text. The test polls because the state can change after printByBatchId returns.
    TestLabels.await(() -> String.valueOf(PrintState.STATE_PRINTED.ordinal())
        .equals(TestDb.value("select PRINTSTATE from ecprintoverlayrequest where BATCHID = ?", batchId)));
  }

  /**
   * Scans every stored batch and returns the first with any request for the item, or null while
   * none exists. An older batch for the same item would match as well.
   */
  private static PrintBatch batchOf(String item) {
    return RunningServer.bean(StickersServiceInternal.class).getAllPrintBatches().stream()
        .filter(b -> b.getRequests().stream().anyMatch(r -> r.getItemId().getItemId().equals(item))).findFirst().orElse(null);
  }
}
