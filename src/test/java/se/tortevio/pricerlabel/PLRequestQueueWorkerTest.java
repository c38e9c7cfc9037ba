package se.tortevio.pricerlabel;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/**
 * A request put on the label request queue is taken by the "PLRequestQueueWorker" thread and run
 * through the label life cycle. No ESL driver is installed here, so it ends at the driver check.
 */
public class PLRequestQueueWorkerTest {

  @Test
  public void aQueuedRequestForALabelWithoutDriverEndsFailed() throws Exception {
    ValidESLBarcode barcode = TestLabels.create(ESLState.OK, "9990");
    PLRequest request = new PLRequest(PLRequestType.FORCED_UPDATE, barcode, TransmissionPriority.UpdateBatch);
    CompletableFuture<ESLState> done = new CompletableFuture<>();
    request.addDoneCallback((r, state) -> done.complete(state));

    try (CapturedLog lifeCycle = new CapturedLog(PLLifeCycleServiceImpl.class)) {
      RunningServer.bean(PLRequestQueue.class).add(request);

      assertThat(done.get(30, TimeUnit.SECONDS)).isEqualTo(ESLState.FAILED);
      assertThat(lifeCycle.contains("L44287", barcode.toString())).isTrue();
    }
  }
}
