/*
 * Gives a test a base station of its own. The constructor starts the stubs BaseStation, registers
 * it with the server and blocks until it is IRREADY. awaitState polls the server's view of the
 * station, and stop and restart take the stub down and bring it back on the same port. Use it in
 * try-with-resources.
 */
package se.tortevio;

import static org.assertj.core.api.Assertions.fail;

import java.io.IOException;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.SubcellService;
import se.tortevio.stubs.BaseStation;

/**
 * A base station of the stand-in (stubs/, article 6001 = E3, two transceivers) on a free local port,
 * added to the running server as the admin UI adds one and booted until IRREADY. Closing stops the
 * stand-in and removes the station with its subcell and transceivers.
 */
public final class StandInBasestation implements AutoCloseable {

  public final int port;
  public final String name;
  public final String address;
  private BaseStation standIn;

  public StandInBasestation() throws Exception {
    standIn = new BaseStation(0, 6001, 2);
    port = standIn.getPort();
    name = "SBS" + port;
    address = "127.0.0.1:" + port;
    RunningServer.bean(InfrastructureServiceInternal.class).addBasestation(name, address, "stand-in");
    awaitState(BasestationState.IRREADY);
  }

  public Basestation basestation() {
    return RunningServer.bean(InfrastructureServiceInternal.class).getBasestation(new BasestationName(name));
  }

  public void awaitState(BasestationState state) throws InterruptedException {
    // Polls up to 1500 times at 100 ms, about 150 s; each poll fetches the station afresh from the
    // server.
    for (int i = 0; i < 1500 && basestation().getState() != state; i++) {
      Thread.sleep(100);
    }
    if (basestation().getState() != state) {
      fail(name + " is " + basestation().getState() + ", not " + state);
    }
  }

  /** Switches the stand-in off: it stops listening and drops the server's connection. */
  public void stop() {
    standIn.close();
  }

  public void restart() throws IOException {
    // Reuses the recorded port, so the station keeps the address the server has stored for it.
    standIn = new BaseStation(port, 6001, 2);
  }

  @Override
  public void close() throws Exception {
    // The subcell id is the name plus "01", for example SBS4012301; the station is then removed by
    // its address, not its name.
    RunningServer.bean(SubcellService.class).deleteSubcell(name + "01");
    RunningServer.bean(InfrastructureServiceInternal.class).removeBasestation(address);
    standIn.close();
  }
}
