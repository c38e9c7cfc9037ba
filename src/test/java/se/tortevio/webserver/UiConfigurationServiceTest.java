/*
 * Saves a single UI setting and checks three things: the setting's list reads back in the order
 * given, a key that was not saved returns its enum constant as the default, and only the one
 * setting is stored, so a save replaces everything. The settings read at the start are saved again
 * in finally.
 */
package se.tortevio.webserver;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.commons.web.UiConfigurationEnum;
import se.tortevio.r3_3.remote.web.RemoteUiConfig;

/** The web UI configuration replaces all stored settings; unsaved settings keep their defaults. */
public class UiConfigurationServiceTest {

  @Test
  public void savedValuesKeepTheirOrderAndUnsavedKeysGiveTheirDefault() {
    UiConfigurationServiceInternal service = RunningServer.bean(UiConfigurationServiceInternal.class);
    // This snapshot is what finally restores, since the save below replaces every stored setting.
    List<UiConfiguration> original = service.getUiConfiguration();
    RemoteUiConfig search = new RemoteUiConfig();
    search.setCategory(UiConfigurationEnum.SUPPLEMENTARY_ITEM_SEARCH.getCategory());
    search.setKey(UiConfigurationEnum.SUPPLEMENTARY_ITEM_SEARCH.getKey());
    search.setValue(new ArrayList<>(Arrays.asList("SUPPLIER", "ITEM_NAME")));
    try {
      service.saveUiConfiguration(Collections.singletonList(search));

      assertThat(service.getUiConfiguration(UiConfigurationEnum.SUPPLEMENTARY_ITEM_SEARCH).getValue()).containsExactly("SUPPLIER", "ITEM_NAME");
      // isSameAs: for an unsaved key the service returns the UiConfigurationEnum constant itself,
      // not a copy of it.
      assertThat(service.getUiConfiguration(UiConfigurationEnum.SOUND)).isSameAs(UiConfigurationEnum.SOUND);
      // Size 1 shows that the save replaced the stored list instead of merging into it.
      assertThat(service.getUiConfiguration()).hasSize(1);
    } finally {
      service.saveUiConfiguration(original);
    }
  }
}
