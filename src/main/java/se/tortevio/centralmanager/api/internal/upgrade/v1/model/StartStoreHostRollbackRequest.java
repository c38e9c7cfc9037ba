/*
 * Rollback request carrying a store host UUID and a set of store UUIDs.
 */
package se.tortevio.centralmanager.api.internal.upgrade.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartStoreHostRollbackRequest {
    private String storeHostUuid;
    /**
     * A Set, so duplicate store UUIDs in the JSON array collapse to one entry.
     */
    private Set<String> storeUuids;
}
