package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.pricerlabel.PLRequestQueue;

/**
 * J51: a linked DM label with a flashing LED is registered for the LED keep-alive and sent its
 * setup, and unregistered; a label type without a driver is refused.
 */
public class FlashLedKeepAliveServiceTest {

  @Test
  public void linkedLedLabelsAreRegisteredSentTheirSetupAndUnregistered() throws Exception {
    FlashLedKeepAliveService keepAlive = RunningServer.bean(FlashLedKeepAliveService.class);
    ValidESLBarcode first = TestLabels.dm();
    ValidESLBarcode second = TestLabels.link(TestLabels.DM, TestLabels.ITEM + "-led");

    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      for (ValidESLBarcode barcode : new ValidESLBarcode[] {first, second}) {
        assertThat(keepAlive.register(barcode, System.currentTimeMillis() + 60_000, TransmissionPriority.UpdateBatch, new PLRequestWaitererNoOp())).isTrue();
        assertThat(keepAlive.contains(barcode)).isTrue();
        assertThat(queue.contains(barcode.toString(), "FLASH_LED_KEEP_ALIVE_SETUP")).isTrue();
      }
      for (ValidESLBarcode barcode : new ValidESLBarcode[] {first, second}) {
        assertThat(keepAlive.unregister(barcode, false, TransmissionPriority.UpdateBatch, new PLRequestWaitererNoOp())).isTrue();
        assertThat(keepAlive.contains(barcode)).isFalse();
      }
    }
  }

  @Test
  public void anEslOfUnknownTypeIsNotRegisteredNorSentASetup() throws Exception {
    FlashLedKeepAliveService keepAlive = RunningServer.bean(FlashLedKeepAliveService.class);
    ValidESLBarcode barcode = TestLabels.barcode("0999");

    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      assertThatThrownBy(() -> keepAlive.register(barcode, System.currentTimeMillis() + 60_000, TransmissionPriority.UpdateBatch,
          new PLRequestWaitererNoOp())).isInstanceOf(UnknownDeviceType.class);

      assertThat(keepAlive.contains(barcode)).isFalse();
      assertThat(keepAlive.unregister(barcode, true, TransmissionPriority.UpdateBatch, new PLRequestWaitererNoOp())).isFalse();
      assertThat(queue.contains(barcode.toString())).isFalse();
    }
  }
}
