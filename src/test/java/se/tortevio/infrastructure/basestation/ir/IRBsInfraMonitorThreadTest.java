package se.tortevio.infrastructure.basestation.ir;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import se.tortevio.StandInBasestation;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.jpa.entity.infra.Transceiver;

/**
 * J48: the scheduled infrastructure test puts a ready base station through the status chain
 * (application state, transceiver states) and leaves it ready again.
 */
public class IRBsInfraMonitorThreadTest {

  @Test
  public void aReadyStationIsTestedAndReadyAgain() throws Exception {
    try (StandInBasestation bs = new StandInBasestation()) {
      List<BasestationState> states = new CopyOnWriteArrayList<>();
      bs.basestation().addListener(station -> states.add(station.getState()));
      new IRBsInfraMonitorThread().execute(null);
      bs.awaitState(BasestationState.IRREADY);
      assertThat(states).containsSubsequence(BasestationState.APPLICATION, BasestationState.IRREADY);
      assertThat(bs.basestation().getIRTransmissionEngine().getTransceivers()).extracting(Transceiver::getState)
          .containsOnly(TransceiverState.APPLICATION);
    }
  }
}
