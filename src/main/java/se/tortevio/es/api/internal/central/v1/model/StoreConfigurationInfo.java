/*
 * Holds a store's configuration checksum in a Lombok data bean with chained setters, which Jackson
 * reads from JSON while ignoring unknown properties.
 */
package se.tortevio.es.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Represents additional configuration information for a store.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreConfigurationInfo {
  /**
   * Stays null when the incoming JSON omits it.
   */
  private String configurationChecksum;
}
