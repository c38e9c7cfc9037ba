package se.tortevio.printstickers;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * A changed sticker is taken off its queue by the "Changed Sticker" thread, which names the print
 * batch after the ESL model. No ESL model is configured here, so the batch cannot be named and
 * the thread reports the request and carries on with the next one.
 */
public class ChangedStickersServiceTest {

  @Test
  public void theChangedStickerThreadTakesEveryRequestOffTheQueue() throws Exception {
    ChangedStickersQueue queue = RunningServer.bean(ChangedStickersQueue.class);
    ValidESLBarcode barcode = TestLabels.create(ESLState.OK, "9993");
    PLRequest request = new PLRequest(PLRequestType.FORCED_UPDATE, barcode, TransmissionPriority.UpdateBatch);
    request.setModelId(new ConfigId(987654));

    try (CapturedLog service = new CapturedLog(ChangedStickersService.class)) {
      queue.add(request, new ItemId("sticker-1"));
      queue.add(request, new ItemId("sticker-2"));
      for (int i = 0; i < 100 && service.count("E90194") < 2; i++) {
        Thread.sleep(100);
      }
      assertThat(service.count("E90194")).isEqualTo(2);
    }
  }
}
