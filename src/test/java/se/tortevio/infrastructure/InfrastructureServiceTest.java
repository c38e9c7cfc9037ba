/*
 * Finds a free local port by opening and closing a server socket and adds a base station at that
 * address. After three seconds it checks that the station is listed, in an application-side state
 * and without transceivers. It then edits the alias and removes the station in a finally block,
 * and finally checks that the station is no longer listed.
 */
package se.tortevio.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.util.Optional;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;

/**
 * A base station added from the admin UI is booted at once; at a closed local port it never
 * connects. Its alias is edited and it is removed again.
 */
public class InfrastructureServiceTest {

  @Test
  public void aBaseStationAtAClosedPortIsAddedNotConnectedEditedAndRemoved() throws Exception {
    InfrastructureService infra = RunningServer.bean(InfrastructureService.class);
    int port;
    // The socket is closed before the station is added, so nothing listens on the port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String name = "TBS" + port;
    String address = "127.0.0.1:" + port;
    infra.addBasestation(name, address, "first");
    try {
      // Gives the boot attempt time to run before the station's state is read.
      Thread.sleep(3000);
      BasestationInfo info = info(infra, name).get();
      assertThat(info.getAddress().getAddress()).isEqualTo(address);
      assertThat(info.getState().isUnderApplicationState()).isTrue();
      assertThat(infra.getTransceivers(new BasestationName(name))).isEmpty();

      infra.editBaseStationAlias(new BasestationName(name), "second");
      assertThat(info(infra, name).get().getAlias()).isEqualTo("second");
    } finally {
      infra.removeBasestation(address);
    }
    assertThat(info(infra, name)).isEmpty();
  }

  /**
   * Finds a listed station by its name, or returns empty when none matches.
   */
  private static Optional<BasestationInfo> info(InfrastructureService infra, String name) {
    return infra.getAllBasestationInfos().stream().filter(i -> i.getName().getName().equals(name)).findFirst();
  }
}
