/*
 * Jackson-mapped holder for one checksum string; Lombok generates chainable setters that return
 * this, both constructors, and equals, hashCode and toString.
 */
package se.tortevio.centralmanager.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreConfigurationInfo {
    private String configurationChecksum;
}
