package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.driver.UnknownDeviceType;
import se.tortevio.pricerlabel.PLRequestQueue;

/**
 * LED keep-alive registration is licensed by the default licence and stops at the ESL type check:
 * no ESL driver is installed here, so no type is known.
 */
public class FlashLedKeepAliveServiceTest {

  @Test
  public void anEslOfUnknownTypeIsNotRegisteredNorSentASetup() throws Exception {
    FlashLedKeepAliveService keepAlive = RunningServer.bean(FlashLedKeepAliveService.class);
    ValidESLBarcode barcode = TestLabels.create(ESLState.OK, "9991");

    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      assertThatThrownBy(() -> keepAlive.register(barcode, System.currentTimeMillis() + 60_000, TransmissionPriority.UpdateBatch, null))
          .isInstanceOf(UnknownDeviceType.class);

      assertThat(keepAlive.contains(barcode)).isFalse();
      assertThat(keepAlive.unregister(barcode, true, TransmissionPriority.UpdateBatch, null)).isFalse();
      assertThat(queue.contains(barcode.toString())).isFalse();
    }
  }
}
