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
 * J51: LED keep-alive registration is licensed by the default licence and stops at the ESL type
 * check for a label type without a driver.
 */
public class FlashLedKeepAliveServiceTest {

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
