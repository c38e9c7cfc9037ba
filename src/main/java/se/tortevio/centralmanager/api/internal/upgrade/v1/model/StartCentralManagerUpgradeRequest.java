/*
 * Request describing the new central manager instance: UUID, hostname, version and three ports,
 * with chainable Lombok setters.
 */
package se.tortevio.centralmanager.api.internal.upgrade.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartCentralManagerUpgradeRequest {
    private String newUuid;
    private String newHostname;
    private String newVersion;
    /**
     * Ports are boxed Integers, so an absent port deserializes to null rather than 0.
     */
    private Integer newHttpPort;
    private Integer newHttpsPort;
    private Integer newHttpsClientAuthPort;
}
