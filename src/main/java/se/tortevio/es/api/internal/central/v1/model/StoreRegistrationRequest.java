package se.tortevio.es.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Represents a request used to register the StoreConnector with the Enterprise Server.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreRegistrationRequest {

    /**
     * UUID string for the Store.
     */
    private String storeUuid;

    /**
     * Represents a Certificate Signing Request.
     */
    private String certificateSigningRequest;
}
