/*
 * Tests the LED keep-alive service and its database store. Two DM labels linked to different items
 * are registered with a one-minute expiry. Each must then be held by the service and have a
 * FLASH_LED_KEEP_ALIVE_SETUP request logged by PLRequestQueue, and after unregistering neither is
 * held. The store test writes a row and updates its time and state separately. A barcode with the
 * "0999" suffix throws on register, is not held, fails to unregister and leaves no queue log.
 */
package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;
import se.tortevio.pricerlabel.PLRequestQueue;

/**
 * A linked DM label with a flashing LED is registered for the LED keep-alive and sent its
 * setup, and unregistered; a label type without a driver is refused.
 */
public class FlashLedKeepAliveServiceTest {

  @Test
  public void linkedLedLabelsAreRegisteredSentTheirSetupAndUnregistered() throws Exception {
    FlashLedKeepAliveService keepAlive = RunningServer.bean(FlashLedKeepAliveService.class);
    ValidESLBarcode first = TestLabels.dm();
    // A second label on its own item, so two separate labels are registered in the loops below.
    ValidESLBarcode second = TestLabels.link(TestLabels.DM, TestLabels.ITEM + "-led");

    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      for (ValidESLBarcode barcode : new ValidESLBarcode[] {first, second}) {
        assertThat(keepAlive.register(barcode, System.currentTimeMillis() + 60_000, TransmissionPriority.UpdateBatch, new PLRequestWaitererNoOp())).isTrue();
        assertThat(keepAlive.contains(barcode)).isTrue();
        // The queue log line must name both the barcode and the setup request type.
        assertThat(queue.contains(barcode.toString(), "FLASH_LED_KEEP_ALIVE_SETUP")).isTrue();
      }
      for (ValidESLBarcode barcode : new ValidESLBarcode[] {first, second}) {
        assertThat(keepAlive.unregister(barcode, false, TransmissionPriority.UpdateBatch, new PLRequestWaitererNoOp())).isTrue();
        assertThat(keepAlive.contains(barcode)).isFalse();
      }
    }
  }

  /** A stored row takes the new validity time (register again) and the new state (removal pending). */
  @Test
  public void aStoredRowTakesTheNewTimeAndState() throws Exception {
    FlashLedKeepAliveDbService store = RunningServer.bean(FlashLedKeepAliveDbService.class);
    ValidESLBarcode barcode = TestLabels.barcode(TestLabels.DM);
    // Rounded down to whole seconds and one hour ahead: e.g. 1_700_000_000_123 ms gives
    // 1_700_003_600_000. The exact comparison below then does not depend on milliseconds being
    // stored.
    long until = (System.currentTimeMillis() / 1000 + 3600) * 1000;
    // Stored a minute earlier than `until`, so the later update is visible in the row.
    store.register(barcode, until - 60_000, LedKeepAliveState.OK);
    try {
      // This overload sets the new validity time; the next call changes only the state.
      store.updateExisting(barcode, until, LedKeepAliveState.OK);
      store.updateExisting(barcode, LedKeepAliveState.REMOVAL_PENDING);

      FlashLedKeepAliveEntity row = null;
      // Scans every stored row and keeps the one whose raw barcode equals this label's.
      for (FlashLedKeepAliveEntity e : store.getAll()) {
        row = e.getRawBarcode().equals(barcode.getBarcode()) ? e : row;
      }
      assertThat(row.getValidUntil().getTime()).isEqualTo(until);
      assertThat(row.getKeepAliveState()).isEqualTo(LedKeepAliveState.REMOVAL_PENDING);
    } finally {
      // Removes the row even when an assertion fails.
      store.deregister(barcode);
    }
  }

  @Test
  public void anEslOfUnknownTypeIsNotRegisteredNorSentASetup() throws Exception {
    FlashLedKeepAliveService keepAlive = RunningServer.bean(FlashLedKeepAliveService.class);
    // Suffix "0999" gives a type with no driver.
    ValidESLBarcode barcode = TestLabels.barcode("0999");

    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      assertThatThrownBy(() -> keepAlive.register(barcode, System.currentTimeMillis() + 60_000, TransmissionPriority.UpdateBatch,
          new PLRequestWaitererNoOp())).isInstanceOf(UnknownDeviceType.class);

      assertThat(keepAlive.contains(barcode)).isFalse();
      // Unregistering a label that was never registered returns false.
      assertThat(keepAlive.unregister(barcode, true, TransmissionPriority.UpdateBatch, new PLRequestWaitererNoOp())).isFalse();
      // Nothing about this barcode may reach the queue log, so the refusal comes before any
      // request is queued.
      assertThat(queue.contains(barcode.toString())).isFalse();
    }
  }
}
