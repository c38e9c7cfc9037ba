/*
 * Reply to an upgrade start request, reporting whether it was accepted plus the old instance's
 * UUID, hostname, version and ports.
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
public class StartCentralManagerUpgradeRequestResponse {
    /**
     * Primitive boolean, so a missing JSON field reads as false; Lombok names its getter
     * isRequestAccepted.
     */
    private boolean requestAccepted;
    private String oldUuid;
    private String oldHostname;
    private String oldVersion;
    private Integer oldHttpPort;
    private Integer oldHttpsPort;
    private Integer oldHttpsClientAuthPort;
}
