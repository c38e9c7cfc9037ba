package se.tortevio.infrastructure.basestation.ir;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.StandInBasestation;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.infra.Transceiver;

/**
 * The scheduled infrastructure test puts a ready base station through the status chain
 * (application state, transceiver states) and leaves it ready again.
 */
public class IRBsInfraMonitorThreadTest {

  @Test
  public void aReadyStationIsTestedAndReadyAgain() throws Exception {
    try (StandInBasestation bs = new StandInBasestation()) {
      // A thread-safe list, because the listener may add states while the test thread reads them.
      List<BasestationState> states = new CopyOnWriteArrayList<>();
      bs.basestation().addListener(station -> states.add(station.getState()));
      // execute is called directly with a null argument instead of waiting for the schedule.
      new IRBsInfraMonitorThread().execute(null);
      bs.awaitState(BasestationState.IRREADY);
      // containsSubsequence allows other states before, between and after APPLICATION and IRREADY.
      assertThat(states).containsSubsequence(BasestationState.APPLICATION, BasestationState.IRREADY);
      assertThat(bs.basestation().getIRTransmissionEngine().getTransceivers()).extracting(Transceiver::getState)
          .containsOnly(TransceiverState.APPLICATION);
    }
  }

  @Test
  public void aTransceiverWhoseThresholdRecoversIsInApplicationAgain() throws Exception {
    SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
    try (StandInBasestation bs = new StandInBasestation()) {
      // 7000 is the stand-in's transceiver type (db/schema.sql)
      parameters.update(SystemParameters.VALID_TRX_TYPES_FOR_THRESHOLD, "7000");
      Transceiver trx = bs.basestation().getIRTransmissionEngine().getTransceivers().get(0);
      // One below the minimum makes the transceiver FAULTY, and setting it to the OK threshold
      // brings it back to APPLICATION.
      trx.setThreshold(parameters.getInt(SystemParameters.TRX_THRESHOLD_MIN) - 1);
      assertThat(trx.getState()).isEqualTo(TransceiverState.FAULTY);
      trx.setThreshold(parameters.getInt(SystemParameters.TRX_THRESHOLD_OK));
      assertThat(trx.getState()).isEqualTo(TransceiverState.APPLICATION);
    } finally {
      parameters.update(SystemParameters.VALID_TRX_TYPES_FOR_THRESHOLD, SystemParameters.VALID_TRX_TYPES_FOR_THRESHOLD.getDefaultValue().toString());
    }
  }
}
