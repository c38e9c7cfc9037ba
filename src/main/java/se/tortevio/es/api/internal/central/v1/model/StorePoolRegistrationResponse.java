package se.tortevio.es.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Represents a response that contains result of a registration.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorePoolRegistrationResponse {

    /**
     * UUID of the enterprise server.
     */
    private String enterpriseServerUuid;
}
