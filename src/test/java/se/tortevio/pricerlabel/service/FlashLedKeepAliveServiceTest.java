package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.pricerlabel.PLRequestQueue;

/**
 * J51: a DM label with a flashing LED is registered for the LED keep-alive and sent its setup;
 * unregistering sends the setup again and forgets the label.
 */
public class FlashLedKeepAliveServiceTest {

  @Test
  public void aLinkedLedLabelIsRegisteredSentItsSetupAndUnregistered() throws Exception {
    FlashLedKeepAliveService keepAlive = RunningServer.bean(FlashLedKeepAliveService.class);
    ValidESLBarcode barcode = TestLabels.dm();

    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      keepAlive.register(barcode, System.currentTimeMillis() + 60_000, TransmissionPriority.UpdateBatch, null);
      assertThat(keepAlive.contains(barcode)).isTrue();
      assertThat(queue.contains(barcode.toString(), "FLASH_LED_KEEP_ALIVE_SETUP")).isTrue();

      assertThat(keepAlive.unregister(barcode, false, TransmissionPriority.UpdateBatch, null)).isTrue();
      assertThat(keepAlive.contains(barcode)).isFalse();
    }
  }
}
