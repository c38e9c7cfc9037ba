/*
 * Stores a pick list through PickListService, picks its single item with a replacement id, and
 * completes the list. The test then checks that completing set the status and wrote the output
 * file named on the list. Removing the list afterwards makes lookup by order return null. The
 * order id is unique per run.
 */
package se.tortevio.esl.backoffice.picklist;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

/** A pick list is stored, picked and completed; completing writes the output file. */
public class PickListServiceTest {

  @Test
  public void pickingAndCompletingWritesTheOutputFile() throws Exception {
    PickListService service = RunningServer.bean(PickListService.class);
    String order = "O" + System.nanoTime();
    File out = new File(Files.createTempDirectory("pick").toFile(), "out.csv");
    // The item has no id yet; the stored id is looked up below.
    PickListItem item = new PickListItem(null, "A1", 1, true, null, null, null, null);
    PickList saved = service.savePickList(new PickList(null, order, new Date(), new Date(), new Date(), PickListStatus.NEW,
        out.toString(), Arrays.asList(item)));

    // The stored item's id is read back from the list, not from the object passed in.
    Long itemId = service.getPickList(order).getItems().get(0).getId();
    service.pickItem(itemId, "A1-bis");
    // Completing the list is what writes the output file.
    service.changePickListStatus(saved.getId(), PickListStatus.COMPLETED);

    assertThat(service.getPickList(saved.getId()).getStatus()).isEqualTo(PickListStatus.COMPLETED);
    // The output row holds the order, the item id and the id it was picked as.
    assertThat(new String(Files.readAllBytes(out.toPath())).trim()).isEqualTo(order + ",A1,A1-bis");
    service.removePickList(saved.getId());
    assertThat(service.getPickList(order)).isNull();
  }
}
