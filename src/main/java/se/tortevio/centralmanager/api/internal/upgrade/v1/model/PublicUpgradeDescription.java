/*
 * Jackson-mapped bean pairing an old UUID and version with a new UUID; Lombok generates accessors,
 * equals and chainable setters, and unknown JSON fields are skipped.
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
public class PublicUpgradeDescription {
    private String oldUuid;
    private String oldVersion;
    private String newUuid;
}
