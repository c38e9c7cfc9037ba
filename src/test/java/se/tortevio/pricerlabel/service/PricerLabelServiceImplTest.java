/*
 * Drives the label service of the running server through link, unlink, query and update calls,
 * checking both the refusals and the normal path. Refusals are read through linkError, which runs
 * a call through LinkCall, demands a LinkError and returns its ResultCode. The shared labels come
 * from TestLabels already acknowledged. Tests that need a label of their own link it under an item
 * id made unique by System.nanoTime, so no other test's links are counted. Database changes made
 * through TestDb are put back in a finally block, because later tests read the same shared labels.
 */
package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import java.util.Collections;

import org.junit.Test;

import java.lang.reflect.Field;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * Link/unlink, label queries and updates, as the APIs and the UI call the label
 * service, against the shipped drivers and ESL configuration and the base-station stand-in.
 * Type 0999 has no driver.
 */
public class PricerLabelServiceImplTest {

  /**
   * A barcode whose format is accepted but whose type is refused: for it link and unlink give
   * ERROR_INVALID_PL_PRODUCT, where a malformed barcode gives ERROR_INVALID_BARCODE.
   */
  private static final String UNKNOWN_TYPE_BARCODE = "A0000012345670999";

  /**
   * Looked up from the running server for each test instance, so every test method calls the same
   * server-side service.
   */
  private final PricerLabelService labels = RunningServer.bean(PublicServicesImpl.class).getPricerLabelService();

  @Test
  public void linkAndUnlinkRefuseMalformedBarcodesAndUnknownLabelTypes() {
    ItemId item = new ItemId("link-item");
    // The format check refuses "A12" with ERROR_INVALID_BARCODE. The unknown-type barcode passes
    // that check and is refused for its product instead.
    assertThat(linkError(() -> labels.link(item, new ESLBarcode("A12"), new LinkInformation())))
        .isEqualTo(ResultCode.ERROR_INVALID_BARCODE);
    assertThat(linkError(() -> labels.link(item, new ESLBarcode(UNKNOWN_TYPE_BARCODE), null)))
        .isEqualTo(ResultCode.ERROR_INVALID_PL_PRODUCT);
    // Both unlink calls pass the same null arguments and 500, so only the barcode decides which
    // ResultCode comes back.
    assertThat(linkError(() -> labels.unlink(new ESLBarcode(""), null, null, 500)))
        .isEqualTo(ResultCode.ERROR_INVALID_BARCODE);
    assertThat(linkError(() -> labels.unlink(new ESLBarcode(UNKNOWN_TYPE_BARCODE), null, null, 500)))
        .isEqualTo(ResultCode.ERROR_INVALID_PL_PRODUCT);
    // A status id that no link or unlink handed out reads as null, not as PENDING.
    assertThat(labels.getLinkStatus(-1L)).isNull();
  }

  @Test
  public void linkedLabelsAreAcknowledgedReportedAndUnlinked() throws Exception {
    // TestLabels links the shared labels and waits until the stand-in acknowledged them (state OK).
    ValidESLBarcode dm = TestLabels.dm();
    ValidESLBarcode segment = TestLabels.segment();

    // The DM label reports the item it shows. Its model id is compared with the configured DM
    // model's id, read through ESLConfigurationServiceInternal, so the test does not depend on
    // which id the database assigned.
    ESL esl = labels.getESL(new ESLBarcode(dm.getBarcode()));
    assertThat(esl.getItemOrder()).extracting(o -> o.getItemId()).containsExactly(TestLabels.ITEM);
    assertThat(esl.getModelId()).isEqualTo(RunningServer.bean(ESLConfigurationServiceInternal.class).getModel("DM").getId().getId());
    assertThat(labels.getLinkedESLs(new ItemId(TestLabels.SEGMENT_ITEM))).extracting(ESL::getBarcode).containsExactly(segment.getBarcode());
    // The 5.0 public API object sits in a private field of the BootStrap bean, so reflection reads
    // it. Its model list must include both models that the shared labels use.
    Field api = BootStrap.class.getDeclaredField("pricerPublicAPI_5_0");
    api.setAccessible(true);
    assertThat(((PricerPublicAPI_5_0) api.get(RunningServer.bean(BootStrap.class))).getEslModels()).extracting(m -> m.getName())
        .contains("DM", "D1");

    // The nanoTime suffix makes the item id unique, so getLinkedESLs can only return the label
    // linked here.
    String item = "linked-" + System.nanoTime();
    ValidESLBarcode linked = TestLabels.link(TestLabels.DM, item);
    assertThat(labels.getLinkedESLs(new ItemId(item))).extracting(ESL::getBarcode).containsExactly(linked.getBarcode());
    // Passes null as the last argument where the refusal tests pass 500. awaitState with null
    // waits until the label reports no state before the item's links are read back.
    labels.unlink(new ESLBarcode(linked.getBarcode()), null, null, null);
    // The unlink follows the label's link transmission, which the licence's update speed may hold.
    TestLabels.awaitState(linked, null);
    assertThat(labels.getLinkedESLs(new ItemId(item))).isEmpty();
  }

  /** A label whose link names a model that is no longer configured is still reported, with model -1. */
  @Test
  public void aLabelLinkedToAModelNoLongerConfiguredIsReportedWithoutAModel() throws Exception {
    ValidESLBarcode dm = TestLabels.dm();
    // Keeps the label's real model id so the finally block can write it back. 999999 is used as a
    // model id that no configuration holds.
    String model = TestDb.value("SELECT ECMODEL_ID FROM eclink WHERE LINPLIDREF = ?", dm.getPLId());
    TestDb.update("UPDATE eclink SET ECMODEL_ID = ? WHERE LINPLIDREF = ?", 999999, dm.getPLId());
    try {
      ESL esl = labels.getESL(new ESLBarcode(dm.getBarcode()));
      assertThat(esl.getItemOrder()).extracting(o -> o.getItemId()).containsExactly(TestLabels.ITEM);
      assertThat(esl.getModelId()).isEqualTo(-1);
    } finally {
      TestDb.update("UPDATE eclink SET ECMODEL_ID = ? WHERE LINPLIDREF = ?", model, dm.getPLId());
    }
  }

  @Test
  public void anItemUpdateAndAForcedUpdateReachTheLabelAndEndOk() throws Exception {
    ValidESLBarcode dm = TestLabels.dm();
    // CapturedLog collects what PLRequestQueue logs while it is open. That log is how the test
    // sees the item update and the forced update queued as requests for this label.
    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      // Changing the item's PRICE through the back office is what sends an UPDATE request to the
      // linked label. Waiting for state OK afterwards makes the label acknowledge it before the
      // forced update starts.
      assertThat(RunningServer.bean(PublicServicesImpl.class).getBackOfficeService().updateItem(TestLabels.ITEM,
          Collections.singletonMap("PRICE", "12.50"))).isTrue();
      TestLabels.await(() -> queue.contains(dm.toString(), "PLRequestType: UPDATE"));
      TestLabels.awaitState(dm, ESLState.OK);

      labels.forceUpdate(Collections.singletonList(new ESLBarcode(dm.getBarcode())));
      // Unlike the UPDATE line, the FORCED_UPDATE line is checked without waiting, so forceUpdate
      // must have queued the request by the time it returns.
      assertThat(queue.contains(dm.toString(), "PLRequestType: FORCED_UPDATE")).isTrue();
      TestLabels.awaitState(dm, ESLState.OK);
    }
  }

  @Test
  public void forceUpdateChecksEveryBarcode() {
    // A null list is refused as an illegal argument. An unknown label type throws
    // UnknownDeviceTypeException, not a LinkError.
    assertThatThrownBy(() -> labels.forceUpdate(null)).isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> labels.forceUpdate(Collections.singletonList(new ESLBarcode(UNKNOWN_TYPE_BARCODE))))
        .isInstanceOf(UnknownDeviceTypeException.class);
  }

  /**
   * Lets linkError take link, unlink and any other call that declares the checked LinkError.
   */
  private interface LinkCall {
    Object call() throws LinkError;
  }

  /**
   * catchThrowableOfType returns the caught LinkError, or null when the call returns normally. The
   * isNotNull check turns that null into a test failure before getErrorCause is reached.
   */
  private static ResultCode linkError(LinkCall call) {
    LinkError error = catchThrowableOfType(() -> call.call(), LinkError.class);
    assertThat(error).isNotNull();
    return error.getErrorCause();
  }
}
