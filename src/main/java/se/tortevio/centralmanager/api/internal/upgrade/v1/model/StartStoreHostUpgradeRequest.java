/*
 * Jackson-mapped Lombok bean naming a store host and the stores to upgrade on it, with chained
 * setters.
 */
package se.tortevio.centralmanager.api.internal.upgrade.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class StartStoreHostUpgradeRequest {

    /**
     * The all-arguments constructor takes the host then the store set, so reordering these fields
     * changes its signature.
     */
    private String storeHostUuid;
    private Set<String> storeUuids;
}
