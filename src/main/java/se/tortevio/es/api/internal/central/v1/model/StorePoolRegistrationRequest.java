package se.tortevio.es.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Represents a request used to register a Store Pool on Enterprise Server.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorePoolRegistrationRequest {

    /**
     * UUID of the Store Pool.
     */
    private String storePoolUuid;

    /**
     * HTTP port used by the Store Pool.
     */
    private Integer storePoolPort;

    /**
     * HTTPS port used by the Store Pool.
     */
    private Integer storePoolHttpsPort;

    /**
     * The version of the Store Pool.
     */
    private String storePoolVersion;

    /**
     * Represents a Certificate Signing Request (CSR).
     */
    private String certificateSigningRequest;

    /**
     * Whether or not the store connector is running in local mode.
     */
    private boolean local;
}
