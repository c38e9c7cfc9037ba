package se.tortevio.centralmanager.api.internal.central.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a ping. The caller only checks that the call succeeded, so no field of the body is
 * read.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PingResponse {
}
