package se.tortevio.infrastructure.basestation;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.StandInBasestation;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * An added base station connects and boots to IRREADY, typed by the article number in its
 * hardware id; a reboot from the admin UI boots it again; switched off it turns FAULTY, and the
 * recover thread brings it back once it answers again.
 */
public class BasestationBootTest {

  @Test
  public void aStationBootsRebootsAndRecoversAfterItWasSwitchedOff() throws Exception {
    try (StandInBasestation bs = new StandInBasestation()) {
      assertThat(bs.basestation().getHardwareId()).isEqualTo("STANDIN60011");
      assertThat(bs.basestation().getType().getBsDescription()).isEqualTo("E3");

      String answer = RunningServer.bean(PublicServicesImpl.class).getBasestationProxy().rebootBasestation(bs.address);
      // The state is read right after the call returns, so rebootBasestation must already have set
      // BOOTING.
      assertThat(answer).startsWith(" Rebooting");
      assertThat(bs.basestation().getState()).isEqualTo(BasestationState.BOOTING);
      bs.awaitState(BasestationState.IRREADY);

      bs.stop();
      bs.awaitState(BasestationState.FAULTY);
      bs.restart();
      bs.awaitState(BasestationState.IRREADY);
      // Its transceivers are of the type their article number names in transceivertype.
      assertThat(bs.basestation().getIRTransmissionEngine().getAssignedTransceivers()).hasSize(2)
          .extracting(trx -> trx.getInfo().getType()).containsOnly("TRX50");
    }
  }
}
