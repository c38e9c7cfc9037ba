/*
 * Jackson-mapped request pairing an identifier string with a certificate signing request; the
 * generated all-args constructor takes them in declared order, identifier first.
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
public class StoreRegistrationRequest {
    private String storeUuid;
    private String certificateSigningRequest;
}
