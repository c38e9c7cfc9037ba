package se.tortevio.infrastructure.basestation;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.stream.Collectors;

import org.apache.commons.lang.reflect.FieldUtils;
import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.StandInBasestation;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.bootloader.BootStrap;
import se.tortevio.interfaces.public_4_7.BaseStationInfo_4_7;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.SubcellInfo_4_7;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * The web applications' services, and the partner API as BootStrap builds it, list a booted base station, the transceivers found by its
 * scan and the default subcell an E3 station gets over them; the heavy infrastructure command reads
 * the transceivers' details and leaves the station ready.
 */
public class BasestationAdministrationTest {

  @Test
  public void aBootedStationItsTransceiversAndItsDefaultSubcellAreListed() throws Exception {
    PublicServicesImpl services = RunningServer.bean(PublicServicesImpl.class);
    try (StandInBasestation bs = new StandInBasestation()) {
      BasestationInfo info = services.getInfraService().getAllBasestationInfos().stream()
          .filter(i -> i.getName().getName().equals(bs.name)).findFirst().get();
      assertThat(info.getHwId()).isEqualTo("STANDIN60011");
      assertThat(info.getTypeDescription()).isEqualTo("E3");

      assertThat(services.getInfraService().getTransceivers(new BasestationName(bs.name)).stream()
          .map(TransceiverInfo::getHardwareID).collect(Collectors.toList()))
          .containsExactlyInAnyOrder(String.format("T%05d0070001", bs.port), String.format("T%05d0170001", bs.port));

      SubcellInfo subcell = services.getSubcellService().getAllSubcellConfiguration().stream()
          .filter(s -> s.getBSName().equals(bs.name)).findFirst().get();
      // The default subcell is named after the station with 01 appended and spans both
      // transceivers.
      assertThat(subcell.getSubcellID()).isEqualTo(bs.name + "01");
      assertThat(subcell.getTrxSet()).hasSize(2);

      // The field is read by reflection with access forced rather than through a getter.
      PricerPublicAPI_4_7 api = (PricerPublicAPI_4_7) FieldUtils.readField(RunningServer.bean(BootStrap.class), "pricerPublicAPI_4_7", true);
      assertThat(api.getAllBasestations()).filteredOn(b -> b.getName().equals(bs.name))
          .extracting(BaseStationInfo_4_7::getState).containsExactly(BasestationState.IRREADY.name());
      assertThat(api.getTransceivers(bs.name)).hasSize(2);
      SubcellInfo_4_7 apiSubcell = api.getAllSubcells().stream().filter(s -> s.getBasestationName().equals(bs.name)).findFirst().get();
      assertThat(apiSubcell.getSubcellId()).isEqualTo(bs.name + "01");
      assertThat(apiSubcell.getTransceivers()).hasSize(2);

      // The command answers at once with a fixed text while its work goes on, so the test waits
      // for IRREADY before it reads the software ids.
      assertThat(services.getBasestationProxy().invokeHeavyInfraCommand(bs.address))
          .isEqualTo("Infrastructure Heavy Command started");
      bs.awaitState(BasestationState.IRREADY);
      assertThat(services.getInfraService().getTransceivers(new BasestationName(bs.name)).stream()
          .map(TransceiverInfo::getSoftwareID)).containsOnly("TRX-STANDIN-1.0");
    }
  }
}
