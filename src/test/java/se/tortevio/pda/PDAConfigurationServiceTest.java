/*
 * Changes the PDA configuration through the service bean and reads it back. The settings persist
 * in the running server, so the second test restores the value it cleared.
 */
package se.tortevio.pda;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.Remote.RemotePDAConfig;

/** The handheld app's configuration is stored from the admin UI and read back by the PDA. */
public class PDAConfigurationServiceTest {

  @Test
  public void anUpdatedConfigurationIsReadBack() {
    PDAConfigurationServiceInternal service = RunningServer.bean(PDAConfigurationServiceInternal.class);
    RemotePDAConfig config = service.getPDAConfig();
    // Adding 7 makes the timeout differ from the stored one, so the read-back proves a write.
    int timeout = config.getConfigSystem().getTimeoutDuration() + 7;
    // The poster flag is flipped for the same reason.
    boolean showPoster = !config.getConfigHome().isShowPoster();
    config.getConfigSystem().setTimeoutDuration(timeout);
    config.getConfigHome().setShowPoster(showPoster);

    service.updatePDAConfig(config);

    RemotePDAConfig read = service.getPDAConfig();
    assertThat(read.getConfigSystem().getTimeoutDuration()).isEqualTo(timeout);
    assertThat(read.getConfigHome().isShowPoster()).isEqualTo(showPoster);
    // Parts that were not changed must survive the round trip too: the logo mode and the number of
    // item properties.
    assertThat(read.getConfigMenu().getLogoMode()).isEqualTo(config.getConfigMenu().getLogoMode());
    assertThat(read.getConfigItemProperties()).hasSameSizeAs(config.getConfigItemProperties());
  }

  @Test
  public void aConfigurationSavedWithoutAPresentationPropertyIsReadBack() {
    PDAConfigurationServiceInternal service = RunningServer.bean(PDAConfigurationServiceInternal.class);
    RemotePDAConfig config = service.getPDAConfig();
    String property = config.getConfigPresentation().getProperty();
    // Saves the configuration with a null presentation property, which must come back as null.
    config.getConfigPresentation().setProperty(null);
    service.updatePDAConfig(config);
    try {
      assertThat(service.getPDAConfig().getConfigPresentation().getProperty()).isNull();
    } finally {
      // Puts the old property back and saves again, so later tests see the original configuration.
      config.getConfigPresentation().setProperty(property);
      service.updatePDAConfig(config);
    }
  }
}
