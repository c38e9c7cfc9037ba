/*
 * Drives item and ESL updates through the back-office and item services, taken from the running
 * server's PublicServicesImpl. An item update is a map from property names to text values; the
 * server turns it into item-table rows, and deleteItem removes them. ESL and link property updates
 * return the name of a result file in the configured result location. The label later writes its
 * answer into that file, and the tests poll the file until it is no longer empty. Item ids come
 * from random UUIDs, so repeated runs do not collide. TestDb removes the items at the end even
 * when an assertion fails.
 */
package se.tortevio.esl.backoffice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import com.google.common.base.Strings;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.ItemService;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * Item create/update/delete and the rules of an item update, and ESL property updates,
 * through the back-office and item services that the APIs and the web UI call.
 */
public class BackOfficeServiceImplTest {

  private final PublicServicesImpl services = RunningServer.bean(PublicServicesImpl.class);

  @Test
  public void itemUpdateIsProcessedIntoTheItemTableAndDeleteRemovesIt() throws Exception {
    BackOfficeService backOffice = services.getBackOfficeService();
    ItemService items = services.getItemService();
    String itemId = "item-" + UUID.randomUUID();
    String name = "name " + itemId;
    try {
      // updateItem returns true once the single ITEM_NAME value has been accepted for this new id.
      assertThat(backOffice.updateItem(itemId, Collections.singletonMap("ITEM_NAME", name))).isTrue();
      assertThat(items.getItem(itemId).getItemName()).isEqualTo(name);

      assertThat(items.deleteItem(new ItemId(itemId), true)).isEqualTo(ResultCode.SUCCESS);
      assertThat(items.getItem(itemId)).isNull();
    } finally {
      // Runs even when an assertion fails, so no item is left behind for the next run.
      TestDb.deleteItem(itemId);
    }
  }

  @Test
  public void itemUpdateSkipsUnknownPropertiesTruncatesValuesAndSplitsSics() throws Exception {
    ItemService items = services.getItemService();
    // The size is read from the stored ITEM_NAME definition, so the truncation check follows
    // whatever size is configured.
    int nameSize = RunningServer.bean(ItemPropertyServiceInternal.class).getProperty(SystemDefinedItemProperty.ITEM_NAME).getSize();
    String itemId = "item-" + UUID.randomUUID();
    // "item-" plus a 36-character UUID is 41 characters, so the SIC is its first 20 characters,
    // and each SIC below is 22 characters with its suffix.
    String sic = itemId.substring(0, 20);
    Map<String, String> info = new HashMap<>();
    // Five characters over the limit; the assertion below expects exactly nameSize characters
    // back.
    info.put("ITEM_NAME", Strings.repeat("n", nameSize + 5));
    // An unknown property name is skipped: the update still returns true.
    info.put("NO_SUCH_PROPERTY", "x");
    // The two SICs are separated by two spaces, yet exactly two SICs come back, so empty pieces
    // from the split are dropped.
    info.put("SIC_#", sic + "-1  " + sic + "-2");
    try {
      assertThat(services.getBackOfficeService().updateItem(itemId, info)).isTrue();
      Item item = items.getItem(itemId);
      assertThat(item.getItemName()).isEqualTo(Strings.repeat("n", nameSize));
      assertThat(item.getSicList()).containsExactlyInAnyOrder(sic + "-1", sic + "-2");
    } finally {
      // deleteItem leaves an item's SICs in item_sic.
      TestDb.deleteItem(itemId);
    }
  }

  @Test
  public void eslPropertyUpdatesRefuseBadBarcodesAndUnknownLabelTypes() {
    BackOfficeService backOffice = services.getBackOfficeService();
    // A barcode this short is refused before its type is looked up.
    assertThatThrownBy(() -> backOffice.updateEslProperties(new ESLBarcode("A12"), Collections.emptyList()))
        .isInstanceOf(InvalidBarcodeException.class);
    // This barcode passes the barcode check but maps to no known label type, so the type lookup
    // throws.
    assertThatThrownBy(() -> backOffice.updateEslProperties(new ESLBarcode("A0000012345670999"), Collections.emptyList()))
        .isInstanceOf(UnknownDeviceTypeException.class);
  }

  @Test
  public void eslAndLinkPropertyUpdatesOfALinkedLabel() throws Exception {
    BackOfficeServiceInternal backOffice = RunningServer.bean(BackOfficeServiceInternal.class);
    String barcode = TestLabels.dm().getBarcode();
    ESL bare = new ESL();
    bare.setBarcode(barcode);
    // An ESL given without properties or item orders is a command with no rows.
    assertThat(backOffice.updateEslProperties(Collections.singletonList(bare))).endsWith(".r7");
    assertThat(backOffice.updateLinkProperties(Collections.singletonList(bare))).endsWith(".r7");

    // The property is named by its name and its default number, as the item property definitions
    // hold them.
    String name = backOffice.updateEslProperties(new ESLBarcode(barcode),
        Collections.singletonList(new PropertyValue(new PropertyId(SystemDefinedItemProperty.PL_LOCATION.getName(),
            SystemDefinedItemProperty.PL_LOCATION.getDefaultNumber()), "shelf 4")));
    // The returned name is relative to the configured result folder.
    File result = new File(RunningServer.bean(PfiConfigurationService.class).getResultFileLocation(), name);
    TestLabels.await(4200, () -> result.length() > 0); // the label's answer may wait for a transmission slot
    // The label's answer row ends in E00 followed by CRLF.
    assertThat(new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8)).endsWith("E00\r\n");

    ESL linked = new ESL();
    linked.setBarcode(barcode);
    // The value changes from run to run, so a value stored by an earlier run is unlikely to
    // satisfy the final assertion.
    String facings = String.valueOf(System.nanoTime() % 90 + 2);
    // The link property is keyed by the FACINGS property id, and the link goes to TestLabels.ITEM
    // at item order 0.
    linked.getItemOrder().add(new ItemOrder(0, TestLabels.ITEM, new LinkProperties(Collections.singletonMap(
        RunningServer.bean(ItemPropertyServiceInternal.class).getProperty(SystemDefinedItemProperty.FACINGS).getId(), facings))));
    // The link result goes to the same folder as the ESL result, which is why the path is built
    // from result's parent.
    File linkResult = new File(result.getParentFile(), backOffice.updateLinkProperties(Collections.singletonList(linked)));
    TestLabels.await(4200, () -> linkResult.length() > 0);
    assertThat(new String(Files.readAllBytes(linkResult.toPath()), StandardCharsets.UTF_8)).endsWith("E00\r\n");
    // Read back through the label service: the first item order of the label holds the new facings
    // value.
    assertThat(services.getPricerLabelService().getESL(new ESLBarcode(barcode)).getItemOrder().get(0)
        .getLinkProperties().getAllLinkProperties()).containsValue(facings);
  }
}
