/*
 * Queues a CHECKBATTERY request for a linked DM label and waits for its done callback. The
 * callback completes a future with the request's final state, which must be OK within 60 seconds.
 */
package se.tortevio.pricerlabel;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

/**
 * A request put on the label request queue is taken by the "PLRequestQueueWorker" thread, run
 * through the label life cycle and transmitted; the stand-in's answer ends it OK.
 */
public class PLRequestQueueWorkerTest {

  @Test
  public void aQueuedBatteryCheckOfALinkedLabelEndsOk() throws Exception {
    ValidESLBarcode barcode = TestLabels.dm();
    PLRequest request = new PLRequest(PLRequestType.CHECKBATTERY, barcode, TransmissionPriority.UpdateBatch);
    CompletableFuture<ESLState> done = new CompletableFuture<>();
    // The callback's second argument is the final state; completing the future hands it to the
    // waiting test thread.
    request.addDoneCallback((r, state) -> done.complete(state));

    RunningServer.bean(PLRequestQueue.class).add(request);
    // Fails with a timeout if the worker never finishes the request within 60 seconds.
    assertThat(done.get(60, TimeUnit.SECONDS)).isEqualTo(ESLState.OK);
  }
}
