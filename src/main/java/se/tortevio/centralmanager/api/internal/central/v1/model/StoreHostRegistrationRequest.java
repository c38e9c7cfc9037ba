/*
 * Jackson-mapped request body with two ports, a version, a certificate signing request and a local
 * flag; unknown JSON properties are skipped instead of failing deserialization.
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
public class StoreHostRegistrationRequest {
    private Integer storeHostPort;
    private Integer storeHostHttpsPort;
    private String storeHostVersion;
    private String certificateSigningRequest;
    /**
     * Primitive boolean, so it reads false when absent from JSON, while the Integer ports stay
     * null.
     */
    private boolean local;
}
