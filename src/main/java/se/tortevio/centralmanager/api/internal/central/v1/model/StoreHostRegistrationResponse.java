/*
 * Jackson-mapped response holding a single string; unknown JSON properties are ignored, and
 * Lombok's chained setters return the object so calls can be strung together.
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
public class StoreHostRegistrationResponse {
    private String centralManagerUuid;
}
