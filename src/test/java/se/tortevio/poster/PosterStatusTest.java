/*
 * Registers a poster under a fresh id with the suffix "0001". It captures the PLRequestQueue log
 * and waits up to 35 for a line naming the poster together with the request type
 * UPDATE_STATE_ONLY. The poster is unregistered in finally, so it does not stay registered for
 * later tests.
 */
package se.tortevio.poster;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.CapturedLog;
import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.pricerlabel.PLRequestQueue;

/** The "PosterStatus" thread reports a registered poster that has never made contact. */
public class PosterStatusTest {

  @Test
  public void aPosterWithoutContactGetsAStateUpdateQueued() throws Exception {
    PosterService posters = RunningServer.bean(PosterService.class);
    ValidESLBarcode poster = new ValidESLBarcode("P" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "0001");
    try (CapturedLog queue = new CapturedLog(PLRequestQueue.class)) {
      posters.registerPoster(poster);
      assertThat(queue.await(35, poster.toString(), "PLRequestType: UPDATE_STATE_ONLY")).isTrue();
    } finally {
      posters.unregisterPoster(poster);
    }
  }
}
